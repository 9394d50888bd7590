/*
 * Click handler that sets the shared start-date picker flag to true, so composables reading it
 * show the picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class OpenOrderStartPicker(
    private val showOrderStartPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOrderStartPicker.value = true
    }
}
