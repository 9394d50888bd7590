/*
 * Draws an outlined close icon tinted with the theme's tertiary text color, as composable content
 * a caller can pass in as a slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.caldaria.merchant.ui.theme.AppColors

internal class CloseIconLambda(
    private val colors: AppColors
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // With a null content description, accessibility services get no label for this icon.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = null,
            tint = colors.textTertiary
        )
    }
}
