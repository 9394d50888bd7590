/*
 * Acts as a plain click callback that opens the password dialog in CHANGE mode. The nine
 * MutableState holders it gets at construction go straight to openDialog, in the same order the
 * other dialog callbacks use, so all of them act on one shared dialog state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ChangePasswordClick(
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
     * Reads no state itself; it only forwards the holders on each click.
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
