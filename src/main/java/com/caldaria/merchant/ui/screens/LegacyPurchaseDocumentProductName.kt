/*
 * Returns the item's productName property directly as a CharSequence, with no trimming or
 * formatting applied.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

internal object LegacyPurchaseDocumentProductName : (LegacyPurchaseDocumentItem) -> CharSequence {
    override operator fun invoke(it: LegacyPurchaseDocumentItem): CharSequence = it.productName
}
