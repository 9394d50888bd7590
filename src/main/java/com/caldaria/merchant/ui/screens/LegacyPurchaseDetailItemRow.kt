/*
 * Draws the item card for the row at a given index by reading items[index]. The index must come
 * from this same list, because an out-of-range value throws.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

internal class LegacyPurchaseDetailItemRow(
    private val items: List<LegacyPurchaseDocumentItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        val item = items[index]
        LegacyPurchaseItemCard(item)
    }
}
