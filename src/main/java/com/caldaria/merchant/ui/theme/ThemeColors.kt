package com.caldaria.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Holds fixed status colors plus brand and info colors taken from palette constants; every
 * instance has the same values.
 */
class ThemeColors {
    val brand: Color = AppBlue
    val success: Color = Color(0xFF4CAF50)
    val warning: Color = Color(0xFFFF9800)
    val error: Color = Color(0xFFF44336)
    val info: Color = iOSLightBlue
}
