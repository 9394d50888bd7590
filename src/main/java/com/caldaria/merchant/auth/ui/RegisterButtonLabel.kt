/*
 * Composable content for a register button. While the auth state is loading it draws a 24dp white
 * progress spinner, otherwise the register text at 16sp in medium weight. It takes a RowScope but
 * does not use it for layout.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.utils.appString

private class RegisterButtonLabel(
    private val authState: State<AuthState>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Decided on each call from readAuthState: only an AuthState.Loading value shows the
        // spinner, and any other value shows the label, so the button returns to its text as soon
        // as the state leaves Loading.
        if (readAuthState(authState) is AuthState.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
            )
        } else {
            Text(
                text = appString(R.string.auth_register),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
