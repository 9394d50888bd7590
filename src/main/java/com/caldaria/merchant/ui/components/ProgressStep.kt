/*
 * One progress step: a name, an icon and an optional description.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class ProgressStep(
    val name: String,
    val icon: ImageVector,
    val description: String = "",
)
