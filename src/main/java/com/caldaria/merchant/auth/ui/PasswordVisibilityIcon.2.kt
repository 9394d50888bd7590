/*
 * Draws the eye icon for a password visibility button at 22 dp with a fixed tint and no content
 * description.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class PasswordVisibilityIcon(private val passwordVisible: Boolean) {
    /**
     * Shows VisibilityOff while the password is visible and Visibility while it is hidden. The
     * null contentDescription means the icon itself gives screen readers no label.
     */
    @Composable
    operator fun invoke() = Icon(
        if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Color(0xFFD1D5DB),
    )
}
