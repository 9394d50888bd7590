package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Copies each edit of the quantity field into the shared quantityText state.
 */
private class SetQuantityTextAction(
    private val quantityText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        quantityText.value = it
    }
}
