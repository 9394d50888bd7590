package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.AuditLogItem

/** 日志列表 item key：按日志 id。 */
internal val AuditLogItemKey: (AuditLogItem) -> Any = { it.id }
