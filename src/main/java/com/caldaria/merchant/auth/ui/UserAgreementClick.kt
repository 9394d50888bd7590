/*
 * Opens the user agreement dialog by setting showUserAgreementDialog to true each time it is
 * invoked.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class UserAgreementClick(
    private val showUserAgreementDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowUserAgreementDialog(showUserAgreementDialog, true)
    }
}
