/*
 * Dismisses the end date picker by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class HideEndPickerAction(private val showEndPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEndPicker.value = false
    }
}
