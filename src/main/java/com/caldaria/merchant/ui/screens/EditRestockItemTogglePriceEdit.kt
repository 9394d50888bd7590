/*
 * Flips the shared showPriceEdit flag, which the button label reads to choose its text.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class EditRestockItemTogglePriceEdit(private val showPriceEdit: MutableState<Boolean>) {
    operator fun invoke() {
        showPriceEdit.value = showPriceEdit.value.not()
    }
}
