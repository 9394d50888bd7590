/*
 * Adapts a per-line content-type function into a lookup by index over a fixed list of draft lines.
 */
package com.caldaria.merchant.ui.screens

private class ReceiptLineContentTypeLookup(
    private val contentType: (ReceiptDraftLine) -> Any?,
    private val items: List<ReceiptDraftLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
