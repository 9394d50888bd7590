/*
 * Opens the custom start date picker by setting its shared visibility flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowCustomStartPickerAction(
    private val showCustomStartPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCustomStartPicker.value = true
  }
}
