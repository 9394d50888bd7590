/*
 * Draws the outlined lock icon with one tint while passwordFocused is true and another otherwise.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun PasswordIcon(passwordFocused: MutableState<Boolean>) {
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(
        imageVector = Icons.Outlined.Lock,
        contentDescription = null,
        tint = Color(if (passwordFocused.value) 0xFF667EEA else 0xFFA0AEC0)
    )
}
