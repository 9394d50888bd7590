/*
 * Done-key handler that clears focus, then calls the bind callback with the email and password,
 * but only if neither of them is blank.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class BindExistingOnDone(
    private val focusManager: FocusManager,
    private val onBindExisting: (String, String) -> Unit,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(receiver: KeyboardActionScope) {
        focusManager.clearFocus()
        // A field holding only spaces fails isNotBlank, so the callback is skipped even though
        // focus has already been cleared.
        if (getEmail(emailState).isNotBlank() && getPassword(passwordState).isNotBlank()) {
            onBindExisting(getEmail(emailState), getPassword(passwordState))
        }
    }
}
