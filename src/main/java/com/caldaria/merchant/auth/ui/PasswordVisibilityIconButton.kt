/*
 * Provides a composable icon button that flips the passwordVisible flag on each tap. The icon it
 * shows is chosen from that same flag, and the button is kept out of focus traversal.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal class PasswordVisibilityIconButton(
    private val passwordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        IconButton(
            onClick = { setPasswordVisible(passwordVisible, !getPasswordVisible(passwordVisible)) },
            modifier = Modifier.focusProperties { canFocus = false }
        ) {
            Icon(
                painter = hejiPainter(
                    if (getPasswordVisible(passwordVisible)) R.drawable.heji_utility_hidden else R.drawable.heji_utility_visible
                ),
                contentDescription = appString(R.string.auto_l10n_2560fd6aa1f4),
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
        }
    }
}
