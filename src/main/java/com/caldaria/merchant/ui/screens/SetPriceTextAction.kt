package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Copies each edit of the price field into the shared priceText state.
 */
private class SetPriceTextAction(
    private val priceText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        priceText.value = it
    }
}
