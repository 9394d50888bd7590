/*
 * Hides the delete confirmation dialog by setting its visibility state to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class HideDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
