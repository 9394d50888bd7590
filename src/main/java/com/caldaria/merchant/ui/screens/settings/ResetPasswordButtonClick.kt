/*
 * Acts as a no-argument click callback for the reset-password button, which either opens the
 * password dialog in RESET mode or shows a short toast. The choice rests on canUseEmailReset, a
 * value fixed at construction, so a changed flag takes effect only when a new instance is built.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class ResetPasswordButtonClick(
    private val canUseEmailReset: Boolean,
    private val context: Context,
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
    override fun invoke() {
        // When email reset is allowed, the nine states go to openDialog in constructor order with
        // RESET, in the same order the change-password callbacks use.
        if (canUseEmailReset) openDialog(
            dialogModeDelegate,
            currentPasswordDelegate,
            newPasswordDelegate,
            confirmPasswordDelegate,
            resetCodeDelegate,
            passwordErrorDelegate,
            isSubmittingDelegate,
            isSendingResetCodeDelegate,
            showDialogDelegate,
            PasswordDialogMode.RESET
        )
        // Email reset is unavailable: only tell the user why
        else Toast.makeText(
            context,
            appString(R.string.auto_l10n_ca1b979eb24f),
            Toast.LENGTH_SHORT
        ).show()
    }

}
