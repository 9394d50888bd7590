/*
 * Renders the registration card as a column of controlled inputs whose values all live in
 * MutableState holders owned by the caller, so this composable keeps no state of its own and only
 * reads and writes those holders. Every edit to a text field writes its holder and clears
 * errorMessage. The register button runs a chain of checks that writes at most one message into
 * errorMessage. Only when every check passes does it launch viewModel.register on the given
 * coroutine scope with the trimmed values. authState is only read: while it is AuthState.Loading
 * the button is disabled and shows a spinner instead of its label.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Register form content with email, display name, business name, phone, password, confirm password,
 * terms checkbox, and register button.
 */
@Composable
private fun ColumnScope.RegisterFormContent(
    primaryColor: Color,
    authState: State<AuthState>,
    viewModel: RegisterViewModel,
    coroutineScope: CoroutineScope,
    email: MutableState<String>,
    displayName: MutableState<String>,
    businessName: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    confirmPasswordVisible: MutableState<Boolean>,
    agreedToTerms: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    focusManager: FocusManager
) {
    // The ColumnScope receiver means callers can only invoke this from inside a Column; all layout
    // here sits in this inner column, padded 24dp at the sides and 28dp at top and bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Card header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween pushes the title and the accent bar to opposite ends of the row; the
            // bar is a 48 by 4 dp rounded strip in primaryColor.
            Text(
                text = appString(R.string.auto_l10n_4742b507b194),
                color = Color(0xFF2D3748),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // Accent line
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(primaryColor)
            )
        }

        // The header gets a 24dp gap, while the fields below are separated by 16dp.
        Spacer(modifier = Modifier.height(24.dp))

        // Email field
        InputField(
            label = appString(R.string.auto_l10n_b13ddae6cbad),
            value = email.value,
            onValueChange = {
                email.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_f2dc24deb873),
            leadingIcon = Icons.Outlined.Email,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
            onImeAction = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // The email field, like every field below, clears errorMessage on each keystroke, so a
        // validation message disappears as soon as the user edits anything, not only the field it
        // was about.
        Spacer(modifier = Modifier.height(16.dp))

        // Display Name field
        InputField(
            label = appString(R.string.profile_display_name),
            value = displayName.value,
            onValueChange = {
                displayName.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_b19055edc3b9),
            leadingIcon = Icons.Outlined.Person,
            imeAction = ImeAction.Next,
            onImeAction = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // Display name and business name both keep their raw, untrimmed text here; trimming
        // happens only when the button is pressed.
        Spacer(modifier = Modifier.height(16.dp))

        // Business Name field
        InputField(
            label = appString(R.string.auto_l10n_910ff600163c),
            value = businessName.value,
            onValueChange = {
                businessName.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_f0a6a1674f74),
            leadingIcon = Icons.Outlined.Store,
            imeAction = ImeAction.Next,
            onImeAction = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // Phone uses the phone keyboard but is never checked on submit, so an empty value is
        // passed to register as an empty string.
        Spacer(modifier = Modifier.height(16.dp))

        // Phone field
        InputField(
            label = appString(R.string.auto_l10n_fe2e2e2a2576),
            value = phone.value,
            onValueChange = {
                phone.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_6769bd8d7ca4),
            leadingIcon = Icons.Outlined.Phone,
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Next,
            onImeAction = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // The two visibility flags are separate holders, so each field's toggle flips only its own
        // state.
        Spacer(modifier = Modifier.height(16.dp))

        // Password field
        PasswordInputField(
            label = appString(R.string.auth_password),
            value = password.value,
            onValueChange = {
                password.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_47e48addf3e5),
            isVisible = passwordVisible.value,
            onToggleVisibility = { passwordVisible.value = !passwordVisible.value },
            imeAction = ImeAction.Next,
            onImeAction = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // The confirm field ends the chain with ImeAction.Done and passes its focus-clearing
        // lambda through onDone rather than onImeAction.
        Spacer(modifier = Modifier.height(16.dp))

        // Confirm Password field
        PasswordInputField(
            label = appString(R.string.auth_confirm_password),
            value = confirmPassword.value,
            onValueChange = {
                confirmPassword.value = it
                errorMessage.value = ""
            },
            placeholder = appString(R.string.auto_l10n_f27a153008f8),
            isVisible = confirmPasswordVisible.value,
            onToggleVisibility = { confirmPasswordVisible.value = !confirmPasswordVisible.value },
            imeAction = ImeAction.Done,
            onDone = { focusManager.clearFocus() },
            primaryColor = primaryColor
        )

        // Error message
        if (errorMessage.value.isNotEmpty()) {
            // This spacer sits inside the if, so the 12dp gap exists only while a message is
            // shown, and everything below moves down by it plus the text height.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = errorMessage.value,
                color = Color(0xFFDC2626),
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 4.dp)
            )
        }

        // This 20dp gap before the terms row stays the same whether or not an error is shown.
        Spacer(modifier = Modifier.height(20.dp))

        // Terms checkbox
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { agreedToTerms.value = !agreedToTerms.value },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Taps on the box itself go to the Checkbox, which sets the value it is given, while
            // taps elsewhere in the row reach the row's clickable and flip the flag; both paths
            // write the same holder, so the two stay in sync.
            Checkbox(
                checked = agreedToTerms.value,
                onCheckedChange = { agreedToTerms.value = it },
                colors = CheckboxDefaults.colors(
                    checkedColor = primaryColor,
                    uncheckedColor = Color(0xFF9CA3AF)
                )
            )
            Text(
                text = appString(R.string.auto_l10n_141d8c4dfcfe),
                color = Color(0xFF6B7280),
                fontSize = 13.sp
            )
            // This second text is styled in primaryColor but has no click handler of its own, so
            // tapping it toggles agreement like the rest of the row.
            Text(
                text = appString(R.string.auto_l10n_7ae7ad080daa),
                color = primaryColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp)
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Register button
        Button(
            onClick = {
                val trimmedEmail = email.value.trim()
                when {
                    // Checks run top to bottom and the when stops at the first failure, so only
                    // one message shows at a time. For example, an empty email with a 3-character
                    // password reports only the email message, and the password message appears
                    // after the email is filled in.
                    trimmedEmail.isEmpty() -> { errorMessage.value = appString(R.string.auth_enter_email) }
                    // Validation runs on the trimmed email, so leading or trailing spaces neither
                    // fail this check nor reach register.
                    !com.caldaria.merchant.utils.ValidationUtils.isValidEmail(trimmedEmail) -> {
                        errorMessage.value = appString(R.string.auto_l10n_330c63ab638b)
                    }
                    // Because of the trim, a name made only of spaces counts as empty here.
                    displayName.value.trim().isEmpty() -> { errorMessage.value = appString(R.string.auto_l10n_aa20f448713f) }
                    businessName.value.trim().isEmpty() -> { errorMessage.value = appString(R.string.auto_l10n_50aa95a6d4d3) }
                    // Length counts the raw, untrimmed password, so spaces are included: a
                    // 7-character value fails and an 8-character value passes.
                    password.value.length < 8 -> { errorMessage.value = appString(R.string.auth_password_min) }
                    // The two values are compared exactly as typed, so a trailing space or a
                    // difference in case in the confirmation fails the match.
                    password.value != confirmPassword.value -> { errorMessage.value = appString(R.string.auth_passwords_dont_match) }
                    // Terms are checked last, so an unchecked box is reported only once every
                    // field is valid.
                    !agreedToTerms.value -> { errorMessage.value = appString(R.string.auto_l10n_sudahkelima) }
                    else -> {
                        // This branch is reached only when no check set a message. The call runs
                        // in a coroutine on the caller's scope, so it follows that scope's
                        // lifetime, and errorMessage is not written on this path.
                        coroutineScope.launch {
                            // Arguments go in the order email, password, display name, business
                            // name, phone; the password is passed untrimmed and the other four
                            // trimmed.
                            viewModel.register(trimmedEmail, password.value, displayName.value.trim(), businessName.value.trim(), phone.value.trim())
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = authState.value !is AuthState.Loading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryColor,
                disabledContainerColor = primaryColor.copy(alpha = 0.6f)
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
        ) {
            // AnimatedContent keys on a Boolean, so it animates only when loading starts or stops,
            // not on other AuthState changes; the same Loading check disables the button, so taps
            // do nothing while the spinner shows.
            AnimatedContent(
                targetState = authState.value is AuthState.Loading,
                label = "register_button_content"
            ) { isLoading ->
                if (isLoading) {
                    // The spinner is white so it stands out on the primaryColor container, which
                    // is drawn at 60% alpha while the button is disabled.
                    CircularProgressIndicator(
                        modifier = Modifier.size(RengginangTheme.xl),
                        color = Color.White,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Text(
                        text = appString(R.string.auth_register),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
