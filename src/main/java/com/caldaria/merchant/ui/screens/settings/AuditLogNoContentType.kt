package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.AuditLogItem

/** 日志列表 item 的 contentType：不区分类型。 */
internal val AuditLogNoContentType: (AuditLogItem) -> Any? = { null }
