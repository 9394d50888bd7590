/*
 * Closes the password dialog when called with no arguments. It clears the show flag through
 * setShowDialog, then passes the seven input, error and progress states to resetDialogState.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

/**
 * Holds the MutableState objects rather than their values, so each call writes to the same states
 * the screen reads.
 */
internal class CloseAndResetDialog(
    private val showDialogDelegate: MutableState<Boolean>,
    private val currentPasswordDelegate: MutableState<String>,
    private val newPasswordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>,
    private val resetCodeDelegate: MutableState<String>,
    private val passwordErrorDelegate: MutableState<String>,
    private val isSubmittingDelegate: MutableState<Boolean>,
    private val isSendingResetCodeDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDialog(showDialogDelegate, false)
        resetDialogState(
            currentPasswordDelegate,
            newPasswordDelegate,
            confirmPasswordDelegate,
            resetCodeDelegate,
            passwordErrorDelegate,
            isSubmittingDelegate,
            isSendingResetCodeDelegate
        );
    }
}
