/*
 * Turns a per-item key function into an index-based one by applying key to items[index], so the
 * list given here must match the one being indexed.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

internal class LegacyPurchaseDetailKeyAt(
    private val key: (LegacyPurchaseDocumentItem) -> String,
    private val items: List<LegacyPurchaseDocumentItem>,
) : (Int) -> String {
    override operator fun invoke(
        index: Int,
    ): String = key(items[index])
}
