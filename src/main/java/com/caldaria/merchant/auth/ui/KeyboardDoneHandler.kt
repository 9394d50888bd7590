/*
 * Handles the keyboard's done action on the login form: it clears focus, blocks login until the
 * privacy policy is accepted, and otherwise starts an email login with the current form values. It
 * uses the same shared state holders as the other login handlers.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyboardDoneHandler(
    private val focusManager: FocusManager,
    private val coroutineScope: CoroutineScope,
    private val agreedToPrivacyPolicyDelegate: MutableState<Boolean>,
    private val showPrivacyConsentDialogDelegate: MutableState<Boolean>,
    private val emailDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val viewModel: LoginViewModel,
    private val rememberMeDelegate: MutableState<Boolean>
) : Function1<KeyboardActionScope, Unit> {
    override operator fun invoke(keyboardActionScope: KeyboardActionScope) {
        focusManager.clearFocus()
        // Without consent only the dialog flag is raised and no login starts from this press.
        if (!readAgreedToPrivacyPolicy(agreedToPrivacyPolicyDelegate)) {
            writeShowPrivacyConsentDialog(showPrivacyConsentDialogDelegate, true)
            return
        }
        // If either field is empty, nothing happens beyond clearing focus.
        if (readEmail(emailDelegate).isNotEmpty() && readPassword(passwordDelegate).isNotEmpty()) {
            coroutineScope.launch launch@{
                viewModel.loginWithEmail(readEmail(emailDelegate), readPassword(passwordDelegate), readRememberMe(rememberMeDelegate))
                return@launch
            }
        }
    }
}
