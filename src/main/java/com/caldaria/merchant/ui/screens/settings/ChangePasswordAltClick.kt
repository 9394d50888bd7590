/*
 * Serves as a no-argument click callback that opens the password dialog in CHANGE mode. It keeps
 * the dialog's nine shared MutableState holders and passes every one to openDialog in constructor
 * order, so any composable reading those same holders sees what openDialog writes.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ChangePasswordAltClick(
    private val dialogModeDelegate: MutableState<PasswordDialogMode>,
    private val currentPasswordDelegate: MutableState<String>,
    private val newPasswordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>,
    private val resetCodeDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>,
    private val isSubmittingDelegate: MutableState<Boolean>,
    private val isSendingResetCodeDelegate: MutableState<Boolean>,
    private val showDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Keeps nothing between clicks; each call forwards the stored holders again.
     */
    override fun invoke() {
        openDialog(
            dialogModeDelegate,
            currentPasswordDelegate,
            newPasswordDelegate,
            confirmPasswordDelegate,
            resetCodeDelegate,
            passwordErrorDelegate,
            isSubmittingDelegate,
            isSendingResetCodeDelegate,
            showDialogDelegate,
            PasswordDialogMode.CHANGE
        )
    }

}
