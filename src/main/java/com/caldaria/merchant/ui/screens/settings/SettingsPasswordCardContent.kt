/*
 * Renders the body of the settings password dialog in three modes: reset by an emailed code,
 * change using the current password, or set a first password when none exists. All state is
 * hoisted. The caller passes MutableState holders that this composable reads and writes, plus
 * suspend callbacks that do the network work. Each click or edit goes to a helper that returns a
 * lambda, and the trailing () runs it at once. Mode is read from dialogMode and hasPassword on
 * every recomposition, so changing either swaps the title, the fields and the hints shown.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

/**
 * isSubmitting disables every input and the submit button. isSendingResetCode and
 * resetCodeCountdown only gate the send-code button, and isSendingResetCode also gates cancel.
 * scope and context go to the action helpers.
 */
@Composable
internal fun SettingsPasswordCardContent(
    hasPassword: Boolean,
    canUseEmailReset: Boolean,
    dialogMode: MutableState<PasswordDialogMode>,
    passwordError: MutableState<String>,
    email: String,
    resetCode: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    isSendingResetCode: MutableState<Boolean>,
    resetCodeCountdown: MutableIntState,
    scope: CoroutineScope,
    onSendEmailResetCode: suspend (String) -> Result<ApiAuthService.SendEmailResetCodeResponse>,
    context: Context,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    showDialog: MutableState<Boolean>,
    onResetPasswordByEmail: suspend (String, String, String) -> Result<Unit>,
    onChangePassword: suspend (String, String) -> Result<Unit>,
    onSetPassword: suspend (String) -> Result<Unit>,
) {
    // The scrollable outer column lets the tallest layout (reset mode with an error box and hint)
    // fit inside a dialog. Its 16dp spacing separates the title, tabs, fields, error box and
    // buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // RESET is checked before hasPassword, so it wins. For example, hasPassword=true with mode
        // RESET shows the reset title, and hasPassword=false with mode CHANGE shows the
        // set-password title.
        Text(
            if (dialogMode.value == PasswordDialogMode.RESET) {
                appString(R.string.auto_l10n_7e422146dd5b)
            } else if (hasPassword) {
                appString(R.string.profile_change_password)
            } else {
                appString(R.string.auto_l10n_364ecf157a60)
            },
            color = Color(0xFF111827),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // The mode tabs appear only when a password exists and email reset is allowed. Otherwise
        // the user cannot switch here, and dialogMode stays whatever the caller set.
        if (hasPassword && canUseEmailReset) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF3F4F6), RoundedCornerShape(10.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each (mode, label) pair becomes one tab. selected compares the pair's mode with
                // dialogMode, so a mode change restyles both tabs on the next recomposition.
                listOf(
                    PasswordDialogMode.CHANGE to "密码修改",
                    PasswordDialogMode.RESET to appString(R.string.auto_l10n_25a7dbc56278),
                ).forEach { (mode, label) ->
                    val selected = dialogMode.value == mode
                    // weight(1f) gives each tab half of the row. clickable comes before padding,
                    // so the 8dp vertical padding is part of the tappable area.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (selected) Color(0xFFFFFFFF) else Color.Transparent,
                                RoundedCornerShape(8.dp),
                            )
                            .then(
                                if (selected) {
                                    // Only the selected tab gets the thin border. The unselected
                                    // branch passes a bare Modifier, so then() adds nothing.
                                    Modifier.border(0.5.dp, Color(0xFFE5E7EB), RoundedCornerShape(8.dp))
                                } else {
                                    Modifier
                                }
                            )
                            .clickable {
            // The helper receives the tapped mode and passwordError, and the lambda it returns
            // runs when the tab is clicked.
            SetDialogModeAndClearError(mode, dialogMode, passwordError)()
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (selected) Color(0xFF111827) else Color(0xFF9CA3AF),
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

    // The inner column groups the input fields at 12dp, tighter than the outer 16dp spacing.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (dialogMode.value == PasswordDialogMode.RESET) {
            // A blank email is shown as a dash, so the message never ends up with an empty address
            // slot.
            val shownEmail = email.ifBlank { "—" }
            Text(
                appString(R.string.auto_l10n_ae440907f118, shownEmail),
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the code field all the width the send button leaves free. The
                // number keyboard suits a numeric code.
                PasswordField(
                    value = resetCode.value,
                    onValueChange = {
        SetResetCodeAndClearError(resetCode, passwordError)(it)
                    },
                    label = appString(R.string.auto_l10n_3e3d59a25863),
                    placeholder = appString(R.string.auto_l10n_955289abb133),
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting.value,
                    keyboardType = KeyboardType.Number,
                )
                // Sending is allowed only when nothing is being submitted, no send is in flight,
                // and resetCodeCountdown is 0 or less. For example, a countdown of 30 keeps the
                // button disabled until the value drops to 0.
                TextButton(
                    onClick = {
            SendResetCodeAction(canUseEmailReset, scope, passwordError, isSendingResetCode, onSendEmailResetCode, email, context, resetCodeCountdown)()
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = !isSubmitting.value && !isSendingResetCode.value && resetCodeCountdown.intValue <= 0,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    // The button text depends on isSendingResetCode and the countdown value passed
                    // in.
                    ResetCodeButtonContent(isSendingResetCode, resetCodeCountdown)
                }
            }
        } else if (hasPassword) {
            // The current-password field appears only outside RESET when a password exists. With
            // hasPassword=false, the user fills in only the new and confirm fields.
            PasswordField(
                value = currentPassword.value,
                onValueChange = {
            SetCurrentPasswordAndClearError(currentPassword, passwordError)(it)
                },
                label = appString(R.string.auto_l10n_33abf70fd5e2),
                placeholder = appString(R.string.auto_l10n_4b0b00e054b0),
                enabled = !isSubmitting.value,
                keyboardType = KeyboardType.Password,
                isPassword = true,
            )
        }

        // The new and confirm fields are shown in every mode. Each edit goes to a helper along
        // with passwordError.
        PasswordField(
            value = newPassword.value,
            onValueChange = {
            SetNewPasswordAndClearError(newPassword, passwordError)(it)
            },
            label = appString(R.string.auto_l10n_d22c9c008539),
            placeholder = appString(R.string.auto_l10n_fae79d5b88ce),
            enabled = !isSubmitting.value,
            keyboardType = KeyboardType.Password,
            isPassword = true,
        )
        // The last field sets the IME action to Done. No keyboard actions are passed here, so Done
        // does not submit.
        PasswordField(
            value = confirmPassword.value,
            onValueChange = {
            SetConfirmPasswordAndClearError(confirmPassword, passwordError)(it)
            },
            label = appString(R.string.auth_confirm_password),
            placeholder = appString(R.string.auto_l10n_e032746651ce),
            enabled = !isSubmitting.value,
            keyboardType = KeyboardType.Password,
            isPassword = true,
            imeAction = ImeAction.Done,
        )
    }
        // An empty passwordError means there is no error. Any non-empty text is shown in the red
        // box under the fields.
        if (passwordError.value.isNotEmpty()) {
            Text(
                passwordError.value,
                color = Color(0xFFDC2626),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFEF2F2), RoundedCornerShape(10.dp))
                    .padding(12.dp),
            )
        }
        // In RESET mode an extra muted hint sits below the error box.
        if (dialogMode.value == PasswordDialogMode.RESET) {
            Text(
                appString(R.string.auto_l10n_e584bf1a7d06),
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
            )
        }

        // The two buttons share the row equally through weight(1f).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while a submit or a code send is running. Its helper receives
            // every field state, the submitting and sending flags, and showDialog.
            OutlinedButton(
                onClick = {
            CloseAndResetDialog(showDialog, currentPassword, newPassword, confirmPassword, resetCode, passwordError, isSubmitting, isSendingResetCode)()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSubmitting.value && !isSendingResetCode.value,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFE5E7EB)),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                // CancelButtonLabel returns a function that takes the button's RowScope, so this
                // passes the OutlinedButton content scope into it.
                CancelButtonLabel(AppTheme.colors)(this)
            }
            // Unlike cancel, submit is disabled only by isSubmitting, so it stays tappable while a
            // reset code is being sent. The helper gets every state holder and callback, and picks
            // the flow from hasPassword and dialogMode.
            Button(
                onClick = {
            SubmitPasswordAction(hasPassword, scope, dialogMode, currentPassword, passwordError, resetCode, newPassword, confirmPassword, isSubmitting, onResetPasswordByEmail, email, onChangePassword, onSetPassword, context, showDialog, isSendingResetCode)()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSubmitting.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1F2937),
                    disabledContainerColor = Color(0xFFD1D5DB),
                ),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                // The label is driven by isSubmitting, so its text reflects an in-progress submit.
                SubmitButtonLabel(isSubmitting)
            }
        }
    }
}
