/*
 * Text-change callback for a price field that keeps every edit as raw text.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class PriceInputListener
	(
private val priceInput: MutableState<String>,
    private val onPriceChange: (Double) -> Unit
) :
    (String) -> Unit {
    override fun invoke(it: String) {
        setPriceInput(priceInput, it)
        // The price callback runs only when the text parses, so text such as "" or "12a" changes
        // nothing.
        it.toDoubleOrNull()?.let { parsed -> onPriceChange(parsed) }
    }
}
