/*
 * Composable icon button that flips a password-visibility flag. A click writes the negation of
 * readPasswordVisible back through setPasswordVisible, and the icon is chosen from the same state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class PasswordVisibilityButton(
    private val passwordVisibleState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is remembered with no keys, so one instance survives recompositions; it
        // reads the flag at click time, so it does not act on an old value. NotFocusable keeps the
        // button out of keyboard focus movement.
        IconButton(
            onClick = remember { { setPasswordVisible(passwordVisibleState, !readPasswordVisible(passwordVisibleState)) } },
            modifier = Modifier.focusProperties(NotFocusable),
        ) {
            // Shows the icon for the opposite action: true gives VisibilityOff, false gives
            // Visibility.
            Icon(
                imageVector = if (readPasswordVisible(passwordVisibleState)) {
                    Icons.Default.VisibilityOff
                } else {
                    Icons.Default.Visibility
                },
                contentDescription = appString(R.string.auto_l10n_2560fd6aa1f4),
            )
        }
    }
}
