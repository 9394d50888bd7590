/*
 * Describes one onboarding page: an icon with its tint, the colors of a background gradient, and
 * three text fields.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingStep(
    val icon: ImageVector,
    val iconColor: Color,
    val bgGradient: List<Color>,
    val title: String,
    val subtitle: String,
    val description: String,
)
