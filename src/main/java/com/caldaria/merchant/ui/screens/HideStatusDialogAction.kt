/*
 * Callback that dismisses the status dialog by setting its visibility state to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class HideStatusDialogAction(private val showStatusDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStatusDialog.value = false
    }
}
