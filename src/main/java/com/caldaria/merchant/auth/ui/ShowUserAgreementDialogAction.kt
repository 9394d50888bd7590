/*
 * Callback that opens the user agreement dialog by setting its shared visibility state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ShowUserAgreementDialogAction(
    private val showUserAgreementDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUserAgreementDialog.value = true
    }
}
