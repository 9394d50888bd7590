/*
 * Closes the custom end date picker by clearing its shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class HideCustomEndPickerAction(
    private val showCustomEndPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCustomEndPicker.value = false
  }
}
