/*
 * Callback that closes the user agreement dialog by clearing its shared visibility state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class HideUserAgreementDialogAction(
    private val showUserAgreementDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showUserAgreementDialog.value = false
    }
}
