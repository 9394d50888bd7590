/*
 * Dismisses the start date picker by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class HideStartPickerAction(private val showStartPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStartPicker.value = false
    }
}
