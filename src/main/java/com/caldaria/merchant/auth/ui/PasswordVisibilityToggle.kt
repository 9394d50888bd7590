/*
 * Composable icon button that flips a password-visibility flag kept in a MutableState the caller
 * owns. Each click reads the flag through getPasswordVisible and writes its negation through
 * setPasswordVisible. The icon is picked from the same read during composition, so writing the
 * state triggers a recomposition that swaps the glyph.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.TextSecondary
import com.caldaria.merchant.utils.appString

internal class PasswordVisibilityToggle(
    private val passwordVisibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The NonFocusableProperties modifier keeps the button out of focus traversal, so moving
        // focus between fields skips it.
        IconButton(
            onClick = { setPasswordVisible(passwordVisibleState, !getPasswordVisible(passwordVisibleState)) },
            modifier = Modifier.focusProperties(NonFocusableProperties),
        ) {
            Icon(
                imageVector = if (getPasswordVisible(passwordVisibleState))
                    Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                contentDescription = appString(R.string.auto_l10n_2560fd6aa1f4),
                tint = TextSecondary
            )
        }
    }
}
