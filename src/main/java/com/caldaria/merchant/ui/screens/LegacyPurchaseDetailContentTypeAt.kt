/*
 * Turns a per-item content-type function into an index lookup by passing items[index] to it; an
 * out-of-range index throws.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.LegacyPurchaseDocumentItem

internal class LegacyPurchaseDetailContentTypeAt(
    private val contentType: (LegacyPurchaseDocumentItem) -> Any?,
    private val items: List<LegacyPurchaseDocumentItem>,
) : (Int) -> Any? {
    override operator fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
