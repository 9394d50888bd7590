/*
 * Returns each document item's id as its key, so keys are distinct only if the item ids are.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

internal object LegacyPurchaseDetailItemKey : (LegacyPurchaseDocumentItem) -> String {
    override operator fun invoke(
        item: LegacyPurchaseDocumentItem,
    ): String = item.id
}
