/*
 * Draws the merchant login form: two mode tabs, an account field, either a password field or a
 * verification-code field with a send button, a remember-me check, a forgot-password link, an
 * agreement checkbox, an error banner, a login button and a register button. The class keeps no
 * state of its own: every field and flag is a MutableState or State handed in by the caller, so
 * writes made here reach the caller and the helpers it calls, and a change to any read value
 * recomposes this content. useCodeLogin chooses which second field is drawn and which keyboard the
 * account field asks for. Each text edit clears errorMessage, which hides the banner. The login
 * and register buttons are both disabled while authState is Loading.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.AuthState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to state that the caller creates and owns, so the same instances must be kept
 * across recompositions for edits to persist. Clicks are handed to helper functions together with
 * the states they may read or write, rather than being handled in this class.
 */
internal class LoginScreenV3FormContent(
    private val useCodeLogin: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val focusManager: FocusManager,
    private val loginCode: MutableState<String>,
    private val loginCodeCountdown: MutableIntState,
    private val isSendingLoginCode: MutableState<Boolean>,
    private val viewModel: LoginViewModel,
    private val agreedToPrivacyPolicy: MutableState<Boolean>,
    private val showPrivacyConsentDialog: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val rememberMe: MutableState<Boolean>,
    private val resetEmail: MutableState<String>,
    private val resetPhone: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val resetPasswordError: MutableState<String>,
    private val showForgotPasswordDialog: MutableState<Boolean>,
    private val showUserAgreementDialog: MutableState<Boolean>,
    private val showPrivacyPolicyDialog: MutableState<Boolean>,
    private val authState: State<AuthState>,
    private val context: Context,
    private val onRegisterClick: () -> Unit,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column-like
     * parent. It draws one inner Column with fixed 20dp side padding and 24dp vertical padding.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Login mode tabs
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both tabs use weight(1f), so they split the row width equally whatever their
                // labels measure.
                TextButton(
                    onClick = { switchToPasswordLogin(useCodeLogin, email, errorMessage) },
                    modifier = Modifier.weight(1f)
                ) {
                    // The label receives the mode state itself, so it can style the active tab
                    // without this row knowing which tab is selected.
                    LoginModeLabelPassword(useCodeLogin)
                }

                // This tab clears errorMessage through the helper but is not given email, unlike
                // the password tab, so switching to code mode does not pass the account value
                // along.
                TextButton(
                    onClick = { switchToCodeLogin(useCodeLogin, errorMessage) },
                    modifier = Modifier.weight(1f)
                ) {
                    // The label for the code tab is driven by the same useCodeLogin state as the
                    // password tab, so exactly one mode is reflected at a time.
                    LoginModeLabelCode(useCodeLogin)
                }
            }

            // Phone / Username Field
            val emailValue = loginScreenV3EmailValue(email)
            // One field serves both modes. Its label, placeholder, icon and keyboard type follow
            // useCodeLogin, and ImeAction.Next moves focus down to the password or code field
            // below it.
            OutlinedTextField(
                value = emailValue,
                onValueChange = {
                    email.value = it
                    errorMessage.value = ""
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                textStyle = TextStyle(
                    fontSize = 15.sp
                ),
                label = { AccountFieldLabel(useCodeLogin) },
                placeholder = { AccountFieldPlaceholder(useCodeLogin) },
                leadingIcon = { AccountFieldLeadingIcon(useCodeLogin, email) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (loginScreenV3UseCodeLogin(useCodeLogin)) KeyboardType.Phone else KeyboardType.Text,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                ),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color(0xFF1F2937),
                    unfocusedTextColor = Color(0xFF1F2937),
                    cursorColor = TealPrimary,
                    focusedBorderColor = TealPrimary,
                    unfocusedBorderColor = Color(0xFFE0E0E0),
                    focusedLabelColor = TealPrimary
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Password or Verification Code Field (depending on mode)
            if (loginScreenV3UseCodeLogin(useCodeLogin)) {
                // Verification Code Field
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The code is read through a helper here. Any edit writes loginCode and clears
                    // errorMessage in the same callback, so a stale error never stays next to new
                    // input.
                    val codeValue = loginScreenV3LoginCode(loginCode)
                    // ImeAction.Done is requested, but no keyboardActions are set on this field.
                    // Pressing Done therefore does not submit, unlike on the password field.
                    OutlinedTextField(
                        value = codeValue,
                        onValueChange = {
                            loginCode.value = it
                            errorMessage.value = ""
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp),
                        label = { LoginCodeLabel() },
                        placeholder = { LoginCodePlaceholder() },
                        leadingIcon = { LoginCodeLeadingIcon() },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        textStyle = TextStyle(fontSize = 16.sp, letterSpacing = 2.sp, lineHeight = 22.sp)
                    )

                    // The fixed 8dp gap and the weight(1f) on the code field let the send button
                    // keep its 108–112dp width while the field takes the rest.
                    Spacer(modifier = Modifier.width(8.dp))

                    // Send Verification Code Button
                    val phoneNumber = loginScreenV3EmailValue(email).filter { it.isDigit() }
                    // The countdown and sending flag are read during composition. A change to
                    // either one recomposes this row and re-evaluates the enabled rule below.
                    val currentCountdown = loginScreenV3Countdown(loginCodeCountdown)
                    val currentIsSending = loginScreenV3IsSending(isSendingLoginCode)
                    // The button is enabled only when the account text holds exactly 11 digits
                    // after non-digits are dropped, the countdown is 0 and no send is in flight.
                    // For example, "123-4567-8901" keeps 11 digits and enables it, while "12345"
                    // does not.
                    Button(
                        onClick = { sendLoginCode(viewModel, agreedToPrivacyPolicy, showPrivacyConsentDialog, isSendingLoginCode, email, loginCodeCountdown, errorMessage) },
                        modifier = Modifier
                            .widthIn(min = 108.dp, max = 112.dp)
                            .heightIn(min = 56.dp),
                        enabled = phoneNumber.length == 11 && currentCountdown == 0 && !currentIsSending,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        // The label receives the countdown and sending states so it can change its
                        // text while the button is disabled.
                        SendCodeLabel(loginCodeCountdown, isSendingLoginCode)
                    }
                }
            } else {
                // Password Field
                val passwordValue = loginScreenV3PasswordValue(password)
                // Shown only when useCodeLogin is false. PasswordVisibilityToggle returns a
                // composable that is invoked right away in the trailing slot. The visual
                // transformation masks the text unless passwordVisible is true, and Done calls
                // submitPasswordLogin with the focus manager, scope, credentials and remember-me
                // state.
                OutlinedTextField(
                    value = passwordValue,
                    onValueChange = {
                        password.value = it
                        errorMessage.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { PasswordLabel() },
                    placeholder = { PasswordPlaceholder() },
                    leadingIcon = { PasswordLeadingIcon() },
                    trailingIcon = { PasswordVisibilityToggle(passwordVisible)() },
                    visualTransformation = if (loginScreenV3PasswordVisible(passwordVisible)) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            submitPasswordLogin(focusManager, coroutineScope, agreedToPrivacyPolicy, showPrivacyConsentDialog, email, password, viewModel, rememberMe)
                        }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFF1F2937),
                        unfocusedTextColor = Color(0xFF1F2937),
                        cursorColor = TealPrimary,
                        focusedBorderColor = TealPrimary,
                        unfocusedBorderColor = Color(0xFFE0E0E0),
                        focusedLabelColor = TealPrimary
                    )
                )
            }

            // Remember Me & Forgot Password
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Remember Me Checkbox
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checked value comes from rememberMe, and the check writes the new value
                    // straight back. The same state is later passed to both login submit paths.
                    val checked = loginScreenV3RememberMe(rememberMe)
                    CompactCircleCheck(
                        checked = checked,
                        onCheckedChange = { rememberMe.value = it }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.auth_remember_me),
                        color = Color(0xFF6B7280),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 16.sp
                    )
                }

                // Forgot Password
                TextButton(
                    onClick = {
                        openForgotPassword(
                            email, resetEmail, resetPhone, resetPassword, resetConfirmPassword,
                            resetPasswordError, showForgotPasswordDialog
                        )
                    },
                    modifier = Modifier.focusProperties { canFocus = false },
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The click hands the current account value and all reset fields to
                    // openForgotPassword. canFocus = false keeps the link out of keyboard focus
                    // traversal, so moving focus does not stop on it.
                    ForgotPasswordLabel()
                }
            }

            // In the agreement section below, ticking the box also sets showPrivacyConsentDialog
            // to false. Unticking leaves the dialog flag unchanged. The two document links only
            // raise their own dialog flags.
            Spacer(modifier = Modifier.height(10.dp))

            // 用户协议和隐私政策同意勾选
            LoginAgreementSection(
                agreed = loginScreenV3AgreedToPrivacy(agreedToPrivacyPolicy),
                onAgreedChange = {
                    agreedToPrivacyPolicy.value = it
                    if (it) showPrivacyConsentDialog.value = false
                },
                onOpenUserAgreement = { showUserAgreementDialog.value = true },
                onOpenPrivacyPolicy = { showPrivacyPolicyDialog.value = true }
            )

            // Error Message
            if (loginScreenV3ErrorMessage(errorMessage).isNotEmpty()) {
                // The banner exists only while errorMessage is non-empty. Because every field edit
                // and the mode switches clear it, the banner disappears as soon as the user types.
                Spacer(modifier = Modifier.height(8.dp))
                // The surface uses a 12dp corner, smaller than the 16dp used by the fields and
                // buttons.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFEBEE)
                ) {
                    // The text reads errorMessage itself, so a new message replaces the old one
                    // without the surface being rebuilt.
                    ErrorMessageText(errorMessage)
                }
            }

            // The login button below passes the mode, both the code and the password, and
            // remember-me to submitLogin. The choice between code and password login is made
            // there, not in this layout.
            Spacer(modifier = Modifier.height(24.dp))

            // Login Button
            Button(
                onClick = {
                    submitLogin(viewModel, coroutineScope, agreedToPrivacyPolicy, showPrivacyConsentDialog, useCodeLogin, email, loginCode, password, rememberMe, errorMessage)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = loginScreenV3AuthState(authState) !is AuthState.Loading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TealPrimary,
                    disabledContainerColor = TealPrimary.copy(alpha = 0.6f)
                )
            ) {
                // The label receives authState, and the button is disabled while the state is
                // Loading. A second tap cannot submit again until loading ends.
                LoginButtonLabel(authState)
            }

            // Together with the 20dp spacer after the divider, this keeps the divider row centred
            // between the login and register buttons.
            Spacer(modifier = Modifier.height(20.dp))

            // "OR" Divider
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left and right dividers both use weight(1f), so they share the width left
                // over by the text equally and keep it centred.
                HorizontalDivider(
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFE0E0E0)
                )
                // The text uses a 16dp horizontal padding, which sets the gap between it and each
                // divider.
                Text(
                    text = "OR",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color(0xFF9CA3AF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp
                )
                // This divider's weight must match the left one, or the text would drift off
                // centre.
                HorizontalDivider(
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFE0E0E0)
                )
            }

            // Spacing before the register button matches the spacing above the divider.
            Spacer(modifier = Modifier.height(20.dp))

            // Register Account Button
            OutlinedButton(
                onClick = { openRegistration(agreedToPrivacyPolicy, showPrivacyConsentDialog, viewModel, onRegisterClick) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = loginScreenV3AuthState(authState) !is AuthState.Loading,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.5.dp, Color(0xFF07C160))
            ) {
                // Like the login button, registration is disabled while authState is Loading. Its
                // click passes the agreement state, consent dialog flag, view model and
                // onRegisterClick callback to openRegistration.
                RegisterLabel()
            }
        }
    }
}
