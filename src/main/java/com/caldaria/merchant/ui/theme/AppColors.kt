package com.caldaria.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette of every themed color plus the isDark flag. As a data class it compares by value, so two
 * palettes are equal only when every color and the flag match, and copy() can derive a variant by
 * overriding chosen fields.
 */
data class AppColors(
    // Backgrounds
    val pageBackground: Color,
    val cardBackground: Color,
    val surfaceBackground: Color,

    // Gradient
    val gradientStart: Color,
    val gradientEnd: Color,

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textOnPrimary: Color,

    // Divider
    val divider: Color,

    // Icons
    val iconPrimary: Color,
    val iconSecondary: Color,

    // Buttons
    val buttonPrimaryBg: Color,
    val buttonPrimaryText: Color,
    val buttonSecondaryBg: Color,
    val buttonSecondaryText: Color,

    // Status
    val success: Color,
    val successBg: Color,
    val warning: Color,
    val warningBg: Color,
    val error: Color,
    val errorBg: Color,
    val info: Color,
    val infoBg: Color,

    // Brand
    val primary: Color,
    val primaryLight: Color,
    val secondary: Color,

    // Card
    val cardBorder: Color,

    // Input
    val inputBackground: Color,
    val inputBorder: Color,

    // Chip
    val chipBackground: Color,
    val chipText: Color,

    // Bottom Nav
    val navBarBackground: Color,
    val navBarText: Color,
    val navBarSelected: Color,
    val navBarUnselected: Color,

    // Dark theme flag
    val isDark: Boolean,
)
