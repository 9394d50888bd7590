package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.RecycleBinItem

// Lazy list key, unique per entity type and id.
internal fun recycleBinItemKey(item: RecycleBinItem): String = "${item.entityType}:${item.entityId}"
