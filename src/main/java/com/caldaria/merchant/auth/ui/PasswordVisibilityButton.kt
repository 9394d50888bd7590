/*
 * Icon button that flips passwordVisible on each click; it shows the crossed-out eye while the
 * password is visible and the plain eye while it is hidden.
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
import androidx.compose.ui.graphics.Color

@Composable
private fun PasswordVisibilityButton(passwordVisible: MutableState<Boolean>) {
    // The remember call builds the click lambda once and reuses it on recomposition, so it keeps
    // acting on the state passed at first composition.
    IconButton(
        onClick = remember { { passwordVisible.value = !passwordVisible.value } }
    ) {
        Icon(
            imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = null,
            tint = Color(0xFFA0AEC0)
        )
    }
}
