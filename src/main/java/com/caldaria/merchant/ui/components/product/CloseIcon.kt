/*
 * Draws the close icon tinted with the theme's secondary text color; the null content description
 * marks it as decorative for accessibility.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun CloseIcon(colors: AppColors) {
    Icon(Icons.Default.Close, contentDescription = null, tint = colors.textSecondary)
}
