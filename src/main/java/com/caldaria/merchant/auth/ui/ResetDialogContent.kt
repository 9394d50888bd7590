package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Full-screen dialog layer that centres a white card holding the reset form. All state is hoisted
 * and passed unchanged to ForgotPasswordDialogContent.
 */
@Composable
fun ResetDialogContent(
    resetEmail: MutableState<String>,
    resetPasswordError: MutableState<String>,
    isResettingPassword: MutableState<Boolean>,
    isSendingResetCode: MutableState<Boolean>,
    resetCode: MutableState<String>,
    resetCodeCountdown: MutableIntState,
    viewModel: LoginViewModel,
    context: android.content.Context,
    resetPassword: MutableState<String>,
    resetConfirmPassword: MutableState<String>,
    showForgotPasswordDialog: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>
) {
    // Inset padding is applied before the 18/14 dp margins. An open keyboard therefore shrinks the
    // centring area, and the card stays above it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // The height left after insets and margins. Capping the card with it stops a tall form
        // from running past the visible area.
        // The card fills the width up to 420 dp. On an 800 dp wide screen it is 420 dp and
        // centred.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .heightIn(max = maxHeight),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp
        ) {
            ForgotPasswordDialogContent(
                resetEmail = resetEmail,
                resetPasswordError = resetPasswordError,
                isResettingPassword = isResettingPassword,
                isSendingResetCode = isSendingResetCode,
                resetCode = resetCode,
                resetCodeCountdown = resetCodeCountdown,
                viewModel = viewModel,
                context = context,
                resetPassword = resetPassword,
                resetConfirmPassword = resetConfirmPassword,
                showForgotPasswordDialog = showForgotPasswordDialog,
                email = email,
                password = password,
                errorMessage = errorMessage
            )
        }
    }
}
