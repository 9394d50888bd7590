/*
 * Applies a chosen time filter mode, clears both custom dates unless the mode is 4, and closes the
 * time filter dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SelectTimeFilterModeAction(
    private val mode: Int,
    private val timeFilterMode: MutableState<Int>,
    private val customStartDate: MutableState<Long?>,
    private val customEndDate: MutableState<Long?>,
    private val showTimeFilterDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    timeFilterMode.value = mode
    // Custom dates are kept only for mode 4.
    if (mode != 4) {
      customStartDate.value = null
      customEndDate.value = null
    }
    // The dialog closes only after the mode and the dates have been updated.
    showTimeFilterDialog.value = false
  }
}
