/*
 * Stores each edited text into shared state unparsed; RestockItemRowQuantityConfirm does the
 * number parsing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class RestockItemRowQuantityChange(private val quantityText: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        quantityText.value = text
    }
}
