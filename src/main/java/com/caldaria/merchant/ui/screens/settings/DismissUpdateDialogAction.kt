/*
 * No-argument action that hides the update dialog by writing false to its visibility state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissUpdateDialogAction(
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowUpdateDialog(showUpdateDialog, false)
    }
}
