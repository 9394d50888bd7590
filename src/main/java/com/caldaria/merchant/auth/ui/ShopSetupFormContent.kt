/*
 * Renders the email and password inputs for the email-binding path and writes every keystroke
 * straight into the MutableState holders passed to the constructor, so whoever owns those holders
 * reads the current values at submit time. The password field reads and flips the shared
 * passwordVisible state, which switches both its masking and its trailing icon. Pressing Done on
 * the keyboard clears focus through the supplied FocusManager.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Email and password fields shown inside the animated section for binding an email account.
 */
internal class ShopSetupFormContent(val email: MutableState<String>, val password: MutableState<String>, val passwordVisible: MutableState<Boolean>, val focusManager: FocusManager) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope, so it can only be called where
     * that scope is the receiver, such as an AnimatedVisibility content block. The body never uses
     * the scope's members.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(modifier = Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each change replaces email.value as typed, with no trimming or validation here.
                // No keyboardActions are given, so Next falls back to the text field's default
                // handling.
                OutlinedTextField(value = email.value, onValueChange = onValueChange@ { value ->
                    email.value = value
                }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, placeholder = { Text("name@example.com") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = TealPrimary, focusedLabelColor = TealPrimary), shape = RoundedCornerShape(12.dp))
                Spacer(modifier = Modifier.height(12.dp))
                // The stored password is always the raw text. Only the display is masked, with
                // PasswordVisualTransformation, while passwordVisible is false. Tapping the
                // trailing icon inverts passwordVisible, which recomposes both the icon and the
                // masking.
                OutlinedTextField(value = password.value, onValueChange = onValueChange@ { value ->
                    password.value = value
                }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, placeholder = { Text("••••••••") }, trailingIcon = { IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        // takeIf yields the first string only while the password is visible;
                        // otherwise it gives null, and the elvis operator picks the second string.
                        // The icon likewise shows VisibilityOff while the text is visible.
                        Icon(imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = appString(R.string.auto_l10n_c970421215b1).takeIf { passwordVisible.value } ?: appString(R.string.auto_l10n_f60cb7b63d06))
                    } }, visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = onDone@ { focusManager.clearFocus() }), singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = TealPrimary, focusedLabelColor = TealPrimary), shape = RoundedCornerShape(12.dp))
                Spacer(modifier = Modifier.height(8.dp))
                // Small grey helper text placed 8dp below the password field.
                Text(appString(R.string.auto_l10n_cbc21fec4f9b), fontSize = 12.sp, color = Color(0xFF6B7280))
        }
    }
}
