/*
 * Holds the icon, colours and texts for one empty-state display; actionText is optional.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class EmptyStateConfig(
    val icon: ImageVector,
    val iconColor: Color,
    val title: String,
    val subtitle: String,
    val actionText: String? = null
)
