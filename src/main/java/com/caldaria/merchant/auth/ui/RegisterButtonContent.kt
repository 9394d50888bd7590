/*
 * Draws the register button's content from shared auth state, read on each composition. While the
 * state is loading it shows a small white spinner, and otherwise it shows a white localized label.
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

class RegisterButtonContent(
    private val authState: State<AuthState>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Only AuthState.Loading shows the spinner, and every other state, errors included, shows
        // the label. Reading the State here makes this content recompose whenever the state
        // changes.
        if (authState.value is AuthState.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp
            )
        } else {
            Text(
                text = appString(R.string.auto_l10n_8573cd2ae4db),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
