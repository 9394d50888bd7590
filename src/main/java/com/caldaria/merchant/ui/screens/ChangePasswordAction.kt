/*
 * Checks the change-password form held in Compose state and, once every check passes, calls the
 * repository's changePassword in a coroutine on the given scope. The fields, error text, busy flag
 * and dialog flags are MutableState objects shared with the caller, so each write here drives
 * recomposition of whatever UI reads them. On success the form is cleared and a result dialog is
 * raised. On failure the message goes to passwordError. The busy flag is reset either way.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangePasswordAction(
    private val scope: CoroutineScope,
    private val oldPassword: MutableState<String>,
    private val passwordError: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val isChangingPassword: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val showChangePasswordDialog: MutableState<Boolean>,
    private val dialogMessage: MutableState<String>,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Checks run in order and stop at the first failure, so only one error is shown; an empty
        // old password is reported even if the new entries also mismatch.
        when {
            oldPassword.value.isEmpty() -> passwordError.value = "\u8bf7\u8f93\u5165\u5f53\u524d\u5bc6\u7801"
            newPassword.value.isEmpty() -> passwordError.value = "\u8bf7\u8f93\u5165\u65b0\u5bc6\u7801"
            // The minimum length is 6, so a 5-character new password fails here before the
            // confirmation field is looked at.
            newPassword.value.length < 6 -> passwordError.value = "\u65b0\u5bc6\u7801\u957f\u5ea6\u81f3\u5c116\u4f4d"
            confirmPassword.value.isEmpty() -> passwordError.value = "\u8bf7\u786e\u8ba4\u65b0\u5bc6\u7801"
            newPassword.value != confirmPassword.value -> passwordError.value = "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"
            else -> {
                // The flag is set before launching so the button shows progress at once, and the
                // error is cleared so a stale message does not linger during the request.
                isChangingPassword.value = true
                passwordError.value = ""
                scope.launch {
                    try {
                        val result = authRepository.changePassword(oldPassword.value, newPassword.value)
                        if (result.isSuccess) {
                            showChangePasswordDialog.value = false
                            oldPassword.value = ""
                            newPassword.value = ""
                            confirmPassword.value = ""
                            dialogMessage.value = "\u5bc6\u7801\u4fee\u6539\u6210\u529f"
                            showDialog.value = true
                        } else {
                            // A failed Result whose exception has no message falls back to the
                            // string resource.
                            passwordError.value = result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_16c0fa21193d)
                        }
                    } catch (e: Exception) {
                        passwordError.value = e.message ?: appString(R.string.auto_l10n_16c0fa21193d)
                    } finally {
                        // Runs after a success, a failed Result or a thrown exception alike, so
                        // the button never stays in its busy state.
                        isChangingPassword.value = false
                    }
                }
            }
        }
    }
}
