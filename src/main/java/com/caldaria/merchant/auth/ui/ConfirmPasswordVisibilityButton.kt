/*
 * Draws an icon button that flips a caller-owned boolean state, and the caller can use that state
 * to show or hide confirm-password text. The icon is chosen from that state each time the button
 * recomposes.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun ConfirmPasswordVisibilityButton(
    confirmPasswordVisible: MutableState<Boolean>
) {

// The remembered lambda reads `.value` only when clicked, so each tap inverts the current value.
IconButton(
    onClick = remember { { confirmPasswordVisible.value = !confirmPasswordVisible.value } },
    // Keep the toggle out of the keyboard focus chain
    modifier = Modifier.focusProperties { canFocus = false }
) {
    // Reading `.value` here makes the icon recompose after each toggle: true shows
    // `VisibilityOff`, false shows `Visibility`.
    Icon(
        imageVector = if (confirmPasswordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription =  appString(com.caldaria.merchant.R.string.auto_l10n_2560fd6aa1f4)
    )
}
}
