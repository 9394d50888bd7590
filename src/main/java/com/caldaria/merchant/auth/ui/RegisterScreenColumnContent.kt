/*
 * Builds the body of the merchant registration form as a ColumnScope content lambda that the
 * caller hosts. It reads and writes all form values through MutableState holders the caller owns.
 * Each text field writes its own holder, and the three credential fields also clear showError.
 * That one flag drives both the shared error text and the red field outlines. The submit button
 * checks email, password length, password match and the terms box in that order, stops at the
 * first failure with a single message, and otherwise passes the values to viewModel.register.
 * authState, supplied from outside, disables the button while loading and chooses its label.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content of the registration form: credentials, merchant info, terms and submit button.
 */
internal fun RegisterScreenColumnContent(
    email: MutableState<String>,
    focusManager: FocusManager,
    showError: MutableState<Boolean>,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    confirmPasswordVisible: MutableState<Boolean>,
    displayName: MutableState<String>,
    businessName: MutableState<String>,
    phone: MutableState<String>,
    agreedToTerms: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    authState: State<AuthState>,
    coroutineScope: CoroutineScope,
    viewModel: RegisterViewModel,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Email
        OutlinedTextField(
            value = email.value,
            onValueChange = remember {
                { value: String ->
                    email.value = value
                    // Clearing showError on any keystroke hides the error message and every
                    // field's error outline at once, since all of them read this one flag. The
                    // remembered lambda keeps the holders it captured at first composition, so the
                    // caller must pass the same MutableState instances on every recomposition.
                    showError.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_87560a13fa42)) },
            placeholder = { Text(appString(R.string.auto_l10n_b51a27663e1b)) },
            leadingIcon = {
                Icon(Icons.Default.Email, "Email")
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            isError = showError.value && email.value.isEmpty(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Password
        OutlinedTextField(
            value = password.value,
            onValueChange = remember {
                { value: String ->
                    password.value = value
                    // Typing here also hides the error state. The outline is red only while
                    // showError is set and the password is shorter than six characters, e.g.
                    // "abc12" (5 characters) after a failed submit.
                    showError.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_3677ad42c59b)) },
            placeholder = { Text(appString(R.string.auto_l10n_4e9804f00155)) },
            leadingIcon = {
                Icon(Icons.Default.Lock, null)
            },
            trailingIcon = {
                PasswordToggle(passwordVisible)
            },
            visualTransformation = if (passwordVisible.value) {
                // When passwordVisible is true the text is drawn as typed. PasswordToggle receives
                // this same holder, so both read one value.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            isError = showError.value && password.value.length < 6,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Confirm Password
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = remember {
                { value: String ->
                    confirmPassword.value = value
                    // Typing in the confirmation also clears showError. Its outline compares
                    // against password.value on each recomposition. For example, password
                    // "secret1" and confirmation "secret2" show red after a failed submit until
                    // either field is edited.
                    showError.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_a913a810d0b2)) },
            placeholder = { Text(appString(R.string.auto_l10n_2aa62ca1da72)) },
            leadingIcon = {
                Icon(Icons.Default.Lock, null)
            },
            trailingIcon = {
                ConfirmToggle(confirmPasswordVisible)
            },
            visualTransformation = if (confirmPasswordVisible.value) {
                // Visibility follows its own holder, confirmPasswordVisible, which is passed to
                // ConfirmToggle, so the two password fields show or mask independently.
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            isError = showError.value && confirmPassword.value != password.value,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))
        // Divides the three credential fields above, which take part in the error display, from
        // the profile fields below, which have no isError and never touch showError.
        Divider(
            color = Color.Gray.copy(alpha = 0.3f),
            modifier = Modifier.padding(vertical = 8.dp),
        )

        // Display Name
        OutlinedTextField(
            value = displayName.value,
            onValueChange = remember {
                { value: String ->
                    displayName.value = value
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_808af6540032)) },
            placeholder = { Text(appString(R.string.auto_l10n_fb3a57211b5b)) },
            leadingIcon = {
                Icon(Icons.Default.Person, appString(R.string.auto_l10n_65e0739986b1))
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Business Name (always visible)
        OutlinedTextField(
            value = businessName.value,
            onValueChange = remember {
                { value: String ->
                    businessName.value = value
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_6f3af29012ef)) },
            placeholder = { Text(appString(R.string.auto_l10n_8fcd615e629e)) },
            leadingIcon = {
                Icon(Icons.Default.Store, appString(R.string.auto_l10n_65e0739986b1))
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusManager.moveFocus(FocusDirection.Down) },
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Phone
        OutlinedTextField(
            value = phone.value,
            onValueChange = remember {
                { value: String ->
                    phone.value = value
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appString(R.string.auto_l10n_8ada7f04fcb3)) },
            placeholder = { Text(appString(R.string.auto_l10n_e1699e055741)) },
            leadingIcon = {
                Icon(Icons.Default.Phone, appString(R.string.auto_l10n_65e0739986b1))
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = { focusManager.clearFocus() },
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF6B46C1),
                focusedLabelColor = Color(0xFF6B46C1),
                cursorColor = Color(0xFF6B46C1),
            ),
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Agree to Terms
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Apart from drawing the box, agreedToTerms is read only by the submit checks.
            // Toggling it leaves showError as it is, so a message already shown stays visible
            // until one of the three credential fields is edited.
            Checkbox(
                checked = agreedToTerms.value,
                onCheckedChange = remember {
                    { checked: Boolean ->
                        agreedToTerms.value = checked
                    }
                },
                colors = CheckboxDefaults.colors(checkedColor = Color(0xFF6B46C1)),
            )
            // The terms text and the link-styled button share one Row, vertically centred on the
            // checkbox.
            Text(
                text = appString(R.string.auto_l10n_141d8c4dfcfe),
                fontSize = 14.sp,
            )
            TextButton(
                onClick = {},
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) {
                Text(
                    text = appString(R.string.auto_l10n_4172a088c693),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                )
            }
        }

        // Error message
        AnimatedVisibility(
            visible = showError.value,
            enter = fadeIn(initialAlpha = 0f) + expandVertically(),
            exit = fadeOut(targetAlpha = 0f) + shrinkVertically(),
        ) {
            // errorMessage keeps its last text after showError turns false, so the fade-out still
            // shows the old message. Every failed check writes a new message alongside setting the
            // flag, so the next appearance never shows stale text.
            Text(
                text = errorMessage.value,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Submit button
        Button(
            onClick = {
                coroutineScope.launch {
                    // The checks run top to bottom and stop at the first match, so only one
                    // message appears. With a valid email, password "abc" and confirmation "xyz",
                    // the length message wins over the mismatch. The whole sequence runs in a
                    // coroutine launched on the caller's scope, so its lifetime follows that
                    // scope.
                    when {
                        // Validity here comes from isValidEmail, while the email field's outline
                        // turns red only when the field is empty. A non-empty email rejected here
                        // therefore shows the message without a red email border.
                        !isValidEmail(email.value) -> {
                            errorMessage.value = appString(R.string.auto_l10n_9c34ed61982b)
                            showError.value = true
                        }
                        // Six characters is the minimum, the same threshold the password field
                        // uses for its outline: "abcde" fails and "abcdef" passes.
                        password.value.length < 6 -> {
                            errorMessage.value = appString(R.string.auto_l10n_2d9dbeea219f)
                            showError.value = true
                        }
                        // An exact string comparison, so case and spaces count. This check is
                        // reached only after the length check has passed.
                        password.value != confirmPassword.value -> {
                            errorMessage.value = appString(R.string.auto_l10n_6c0b2eab2428)
                            showError.value = true
                        }
                        // The terms box is checked last, so its message appears only when all
                        // three credential checks have passed.
                        !agreedToTerms.value -> {
                            errorMessage.value = "Please agree to the terms and conditions"
                            showError.value = true
                        }
                        else -> {
                            // A blank display name or phone becomes null through ifBlank (e.g. "
                            // " becomes null), while businessName is passed exactly as typed, even
                            // when empty. The role is fixed to MERCHANT. The result is not read
                            // here; progress reaches this screen only through authState.
                            viewModel.register(
                                email = email.value,
                                password = password.value,
                                expectedRole = com.caldaria.merchant.auth.data.model.UserRole.MERCHANT,
                                displayName = displayName.value.ifBlank { null },
                                businessName = businessName.value,
                                phone = phone.value.ifBlank { null },
                            )
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = authState.value !is AuthState.Loading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6B46C1)),
        ) {
            // The label follows authState. Loading shows a spinner, and the enabled check disables
            // the button during Loading, so repeated taps cannot start another register call.
            // Authenticated shows its own label, and any other state shows the default label.
            when (authState.value) {
                is AuthState.Loading -> {
                    // The spinner is 24dp with a 2dp stroke, so it fits inside the 50dp-high
                    // button without changing the button's size.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                }
                is AuthState.Authenticated -> {
                    // The button is enabled again in this state, because only Loading disables it.
                    Text(
                        text = appString(R.string.auto_l10n_bc31264a6891),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                else -> {
                    // The default label, used for every state that is neither Loading nor
                    // Authenticated.
                    Text(
                        text = appString(R.string.auto_l10n_a6e57f48d08b),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
