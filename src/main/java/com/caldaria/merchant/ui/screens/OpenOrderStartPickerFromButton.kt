/*
 * Click handler with the same effect as OpenOrderStartPicker: it sets the shared start-date picker
 * flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class OpenOrderStartPickerFromButton(
    private val showOrderStartPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOrderStartPicker.value = true
    }
}
