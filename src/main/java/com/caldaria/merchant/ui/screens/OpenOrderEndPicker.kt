/*
 * Click handler that sets the shared end-date picker flag to true, so composables reading it show
 * the picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class OpenOrderEndPicker(
    private val showOrderEndPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOrderEndPicker.value = true
    }
}
