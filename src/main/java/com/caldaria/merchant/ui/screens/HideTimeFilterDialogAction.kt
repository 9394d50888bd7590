/*
 * Closes the time filter dialog by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class HideTimeFilterDialogAction(
    private val showTimeFilterDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showTimeFilterDialog.value = false
  }
}
