package com.caldaria.merchant.ui.components.product

import kotlin.text.Regex

// Forwards the text only when it is empty or made of digits.
private class NumericOnlyChangeHandler(
    private val onNutrientKChange: ((String) -> Unit)
) : (String) -> Unit {
    override fun invoke(
        it: String
    ) {
        // Text with any non-digit is dropped; \d matches only ASCII 0-9 here.
        if (it.isEmpty() || it.matches(Regex("^\\d*$"))) {
            onNutrientKChange(it)
        }
    }
}
