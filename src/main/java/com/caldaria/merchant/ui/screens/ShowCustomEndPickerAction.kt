/*
 * Opens the custom end date picker by setting its shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowCustomEndPickerAction(
    private val showCustomEndPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCustomEndPicker.value = true
  }
}
