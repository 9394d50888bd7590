package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Copies each edit of the product name field into the shared productNameText state.
 */
private class SetProductNameTextAction(
    private val productNameText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        productNameText.value = it
    }
}
