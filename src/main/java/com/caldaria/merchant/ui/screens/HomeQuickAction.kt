/*
 * Bundles a shortcut's icon, label, colors and click handler; iconRes is an optional drawable
 * resource, null by default.
 */
package com.caldaria.merchant.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeQuickAction(
    val icon: ImageVector,
    val label: String,
    val background: Color,
    val tint: Color,
    val onClick: () -> Unit,
    @DrawableRes val iconRes: Int? = null
)
