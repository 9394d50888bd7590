/*
 * Renders the email-and-password sign-in form as a Compose column. Every piece of its state is
 * held by the caller and passed in as MutableState or State objects. Typing writes into email or
 * password and hides the error line, focus changes drive a small scale animation and icon tint,
 * and the checkbox row flips rememberMe. Either the keyboard Done action or the sign-in button
 * clears the error, then launches viewModel.loginWithEmail with the current email, password and
 * rememberMe values on the caller's scope. authState is only read: while it is AuthState.Loading
 * the button is disabled and shows a spinning icon, and Done skips sign-in.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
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
 * Holds no state of its own, because each field is a holder the caller creates and remembers.
 * Several callbacks below are wrapped in remember with no keys, so they keep writing to the holder
 * captured at first composition. The caller should therefore pass the same holder instances on
 * every recomposition.
 */
private class LoginScreenV2Content(
        private val emailFocused: MutableState<kotlin.Boolean>,
        private val email: MutableState<kotlin.String>,
        private val focusManager: FocusManager,
        private val showError: MutableState<kotlin.Boolean>,
        private val passwordFocused: MutableState<kotlin.Boolean>,
        private val password: MutableState<kotlin.String>,
        private val passwordVisible: MutableState<kotlin.Boolean>,
        private val coroutineScope: CoroutineScope,
        private val viewModel: LoginViewModel,
        private val rememberMe: MutableState<kotlin.Boolean>,
        private val errorMessage: MutableState<kotlin.String>,
        private val authState: State<AuthState>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked inside a
     * Column's content lambda. The body adds its own inner Column and uses no scope-specific
     * modifiers.
     */
    @Composable
    public operator fun ColumnScope.invoke(): Unit {
        // Outer column with 36 dp above and below and 28 dp on each side. It stacks the fields,
        // option row, error line and button from top to bottom.
        Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = 36.dp,
                        horizontal = 28.dp
                    ),
            verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
            // Grows the email block to 102 percent while its field has focus and returns it to 100
            // percent afterwards. The medium-bouncy spring overshoots slightly before settling, so
            // each focus change gives a short bounce rather than a fixed-length tween.
            val emailScale by animateFloatAsState(
                    targetValue = if (emailFocused.value) 1.02f else 1.0f, animationSpec =
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy))
            // Scale is applied to this wrapper, so the label and the field grow together. Scale is
            // a draw-time transform, so it does not push the password block down.
            Column(
                    modifier = Modifier.scale(emailScale),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                Text(
                        text = appString(R.string.auto_l10n_b13ddae6cbad),
                        modifier = Modifier.padding(bottom = 8.dp),
                    color = Color(0xff2d3748),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Remembered so the same focus callback is passed on every recomposition. It
                // mirrors the field's focus into emailFocused, which both the scale animation
                // above and the leading icon tint read.
                val onEmailFocus = remember { { focusState: FocusState -> emailFocused.value = focusState.isFocused } }
                // Pressing Next on the keyboard moves focus downward, which from this field
                // reaches the password field below.
                OutlinedTextField(
                        value = email.value,
                        onValueChange = remember { { text: kotlin.String ->
                            email.value = text
                            // Any edit hides the error line shown by AnimatedVisibility further
                            // down, so a stale message disappears as soon as the user starts
                            // correcting input.
                            showError.value = false
                        } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged(onEmailFocus),
                        placeholder = {
                        Text(text = appString(R.string.auto_l10n_83f42bb45992), color =
                            Color.Gray)
                    },
                    leadingIcon = {
                    Icon(imageVector = Icons.Filled.Email, contentDescription = null,
                        tint = if (emailFocused.value) Color(0xff667eea) else Color.Gray)
                    },
                    keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0xfff7fafc),
                            unfocusedContainerColor = Color(0xfffafafa),
                            cursorColor = Color(0xff667eea), focusedBorderColor =
                            Color(0xff667eea), unfocusedBorderColor = Color(0xffe2e8f0)
                        )
                    )
                }
            Spacer(modifier = Modifier.height(height = 24.dp))
            // Same focus-driven 1.0 to 1.02 spring scale as the email block, here driven by
            // passwordFocused.
            val passwordScale by animateFloatAsState(
                    targetValue = if (passwordFocused.value) 1.02f else 1.0f, animationSpec =
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy))
            Column(
                    modifier = Modifier.scale(passwordScale),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                Text(
                        text = appString(R.string.auth_password),
                        modifier = Modifier.padding(bottom = 8.dp),
                    color = Color(0xff2d3748),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Mirrors the password field's focus into passwordFocused, which feeds the scale
                // above and the lock icon tint.
                val onPasswordFocus = remember { { focusState: FocusState -> passwordFocused.value = focusState.isFocused } }
                OutlinedTextField(
                        value = password.value,
                        onValueChange = remember { { text: kotlin.String ->
                    password.value = text
                    showError.value = false
                } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged(onPasswordFocus),
                    placeholder = {
                    Text(
                            text = appString(R.string.auto_l10n_4940980f751d),
                            color = Color.Gray
                        )
                },
                leadingIcon = {
                Icon(imageVector = Icons.Filled.Lock, contentDescription = appString(R.string
                    .auto_l10n_80f29dfd7593), tint = if (passwordFocused.value) Color(0xff667eea)
                else Color.Gray)
                },
                trailingIcon = {
                IconButton(onClick =
                    { passwordVisible.value = !passwordVisible.value }) {
                    // The icon is the same whichever way passwordVisible is set; only the visual
                    // transformation below changes.
                    Icon(imageVector = Icons.Filled.Visibility, contentDescription =
                        appString(R.string.auto_l10n_b4864d2e4342), tint = Color.Gray)
                }
                },
                visualTransformation = if (passwordVisible.value) {
                    // When visible, the text is drawn as typed. Otherwise
                    // PasswordVisualTransformation masks each character on screen, while
                    // password.value still holds the real text.
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focusManager.clearFocus()
                            if (authState.value !is AuthState.Loading) {
                            // Reached only when authState is not Loading, the same rule that
                            // enables the sign-in button, so pressing Done during a pending login
                            // starts no second call. Clearing focus above runs in either case.
                            showError.value = false
                            // Both the flag and the message are reset before the call, so nothing
                            // from a previous attempt stays displayed while this one runs.
                            errorMessage.value = ""
                            coroutineScope.launch {
                                // The return value is ignored here; this screen reflects progress
                                // only by reading authState.
                                viewModel.loginWithEmail(email.value, password.value, rememberMe.value)
                            }
                            }
                        }),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0xfff7fafc),
                            unfocusedContainerColor = Color(0xfffafafa),
                            cursorColor = Color(0xff667eea), focusedBorderColor =
                            Color(0xff667eea), unfocusedBorderColor = Color(0xffe2e8f0)
                        )
                    )
                }
            Spacer(modifier = Modifier.height(height = 20.dp))
            // SpaceBetween pushes the remember-me group to the start edge and the text button to
            // the end edge.
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
                ) {
                // Clicking anywhere in the group, label included, toggles rememberMe by negating
                // it. The remembered lambda reads rememberMe.value at click time, so it never
                // works from a stale value.
                Row(
                        modifier = Modifier.clickable(onClick = remember { { rememberMe.value = !rememberMe.value } }),
                        horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                    ) {
                    // The checkbox instead takes its new value directly from onCheckedChange. Both
                    // paths write the same holder, so the box and the row stay in step.
                    Checkbox(rememberMe.value, remember { { checked: kotlin.Boolean -> rememberMe.value = checked } },
                            colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xff667eea),
                            uncheckedColor = Color(0xffa0aec0)
                        ))
                    Text(
                            text = appString(R.string.auto_l10n_b2574f24d09f),
                            color = Color(0xff4a5568), fontSize = 14.sp
                        )
                }
                // Not reachable by focus traversal
                TextButton(onClick = { }, modifier = Modifier.focusProperties
                    { canFocus = false }) {
                    Text(
                            text = appString(R.string.auto_l10n_8feba2f892f6),
                            color = Color(0xff667eea),
                            fontWeight = FontWeight.ExtraBold
                        )
                }
            }
            // The error line is shown only while showError is true. It fades and expands in and
            // shrinks out, so the button below moves smoothly instead of jumping.
            AnimatedVisibility(
                    visible = showError.value, enter = fadeIn() + expandVertically(), exit =
                    fadeOut() + shrinkVertically()) {
                // Shows whatever errorMessage holds; this class itself only ever empties it.
                Text(text = errorMessage.value, color = MaterialTheme.colorScheme.error)
                }
            Spacer(modifier = Modifier.height(height = 28.dp))
            // Same reset-then-launch sequence as the keyboard Done action, but without the Loading
            // check, because the button's enabled flag below blocks clicks while authState is
            // Loading. The trailing Unit makes the lambda's type () -> Unit. Without it, the
            // lambda would return the Job from launch and would not match Button's onClick.
            val onLoginClick = {
                showError.value = false
                errorMessage.value = ""
                coroutineScope.launch {
                    viewModel.loginWithEmail(email.value, password.value, rememberMe.value)
                }
                Unit
            }
            // Disabled while authState is Loading, using a 60 percent alpha copy of the normal
            // container color so the disabled button keeps the same hue. Zero default and pressed
            // elevation keeps it flat.
            Button(
                    onClick = onLoginClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = authState.value !is AuthState.Loading,
                shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xff667eea),
                    disabledContainerColor = Color(0xff667eea).copy(alpha = 0.6f)),
                elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 0.dp,
                        pressedElevation = 0.dp
                    ),
                ) {
                // Infinite linear rotation from 0 to 360 degrees every 1000 ms, restarting at 0,
                // so the angle is 90 at 250 ms and 180 at 500 ms. The transition is composed
                // whenever the button content is, whether or not the spinner is shown.
                val rot by rememberInfiniteTransition(label= "spinner_rot")
                    .animateFloat(initialValue = 0f, targetValue = 360f, animationSpec =
                    infiniteRepeatable(animation = tween(durationMillis = 1000, easing =
                        LinearEasing), repeatMode = RepeatMode.Restart), label=
                                "spinner_rot_val")
                // The spinner icon appears before the label only during Loading, with an 8 dp gap;
                // the label is drawn in every state.
                if (authState.value is AuthState.Loading) {
                    Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = appString(R.string.auto_l10n_389dd7c367d0),
                            tint = Color.White,
                            modifier = Modifier.padding(end = 8.dp).rotate(rot)
                        )
                }
                Text(text = appString(R.string.auth_sign_in),
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
