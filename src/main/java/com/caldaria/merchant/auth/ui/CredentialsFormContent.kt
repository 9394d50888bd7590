/*
 * Lays out an email field above a password field, with both reading and writing through the
 * caller's MutableState holders via the get and set helpers. The keyboard drives the flow: Next on
 * the email field moves focus down to the password field, and Done on the password field clears
 * focus and submits the credentials. Because it extends AnimatedVisibilityScope, it can only be
 * called with that receiver, such as inside an AnimatedVisibility content block.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Email and password fields shown while the "bind existing account" option is selected.
@Composable
internal fun AnimatedVisibilityScope.CredentialsFormContent(
    emailState: MutableState<String>,
    focusManager: FocusManager,
    passwordState: MutableState<String>,
    onBindExisting: (String, String) -> Unit,
) {
    // Top padding separates the form from whatever sits above it in the parent.
    Column(
        modifier = Modifier
            .padding(top = 16.dp)
    ) {
        // Each keystroke goes to setEmail, and the shown value is read back through getEmail, so
        // the field displays only what the state holds.
        OutlinedTextField(
            value = getEmail(emailState),
            onValueChange = { setEmail(emailState, it) },
            label = { Text("登录邮箱") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            shape = RoundedCornerShape(12.dp),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The password transformation masks only what is drawn on screen, while getPassword still
        // reads the unmasked text that is passed to onBindExisting.
        OutlinedTextField(
            value = getPassword(passwordState),
            onValueChange = { setPassword(passwordState, it) },
            label = { Text("登录密码") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    if (getEmail(emailState).isNotBlank() && getPassword(passwordState).isNotBlank()) {
                        // Same rule as BindExistingOnDone: both fields must be non-blank,
                        // otherwise nothing is submitted.
                        onBindExisting(getEmail(emailState), getPassword(passwordState))
                    }
                },
            ),
            shape = RoundedCornerShape(12.dp),
        )
    }
}
