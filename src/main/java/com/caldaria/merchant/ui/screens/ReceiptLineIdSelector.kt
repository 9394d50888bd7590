/*
 * Maps each receipt draft line to its id.
 */
package com.caldaria.merchant.ui.screens

private object ReceiptLineIdSelector : (ReceiptDraftLine) -> Any? {
    override fun invoke(line: ReceiptDraftLine): Any? = line.id
}
