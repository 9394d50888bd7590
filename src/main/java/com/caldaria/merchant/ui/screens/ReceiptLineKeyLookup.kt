/*
 * Turns a per-line key function into a lookup by index over the given list; an index out of range
 * throws.
 */
package com.caldaria.merchant.ui.screens

private class ReceiptLineKeyLookup(
    private val key: (ReceiptDraftLine) -> Any,
    private val items: List<ReceiptDraftLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
