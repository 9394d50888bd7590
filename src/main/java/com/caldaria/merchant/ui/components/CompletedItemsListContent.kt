/*
 * Builds lazy list content that emits one SyncItemRow per completed item, keeping the list's
 * order.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal fun completedItemsListContent(
    completedItems: List<SyncItem>
): androidx.compose.foundation.lazy.LazyListScope.() -> Unit = {
        items(completedItems) { item ->
            SyncItemRow(item)
        }
    }
