/*
 * Defines a data class that gathers every UI color role, grouped as backgrounds, text, status,
 * inputs and bottom navigation, plus a dark-mode flag, alongside fixed top-level color constants
 * that are independent of the class.
 */
package com.caldaria.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, two instances with equal fields compare equal, and copy() can derive a
 * variant by overriding a few roles; isDark travels with the palette so consumers can branch
 * without a separate parameter.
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


/**
 * Color(Long) reads the literal as 0xAARRGGBB, so the leading FF makes each of these constants
 * fully opaque.
 */
val PrimaryBlue = Color(0xFF2196F3)

val PrimaryVariant = Color(0xFF1976D2)

val SecondaryBlue = Color(0xFF64B5F6)

val LightBlueBackground = Color(0xFFE3F2FD)

val LightBlueCard = Color(0xFFBBDEFB)

val SuccessGreen = Color(0xFF4CAF50)

val WarningOrange = Color(0xFFFF9800)

val ErrorRed = Color(0xFFF44336)

val InfoBlue = Color(0xFF03A9F4)

val TextPrimary = Color(0xFF212121)

val TextSecondary = Color(0xFF757575)

val TextHint = Color(0xFFBDBDBD)

val BorderLight = Color(0xFFE0E0E0)

/**
 * Shares its value with TextHint but is a separate constant, so changing one leaves the other
 * untouched.
 */
val BorderMedium = Color(0xFFBDBDBD)

/**
 * Aliases Compose's built-in colors; Transparent has zero alpha.
 */
val White = Color.White

val Black = Color.Black

val Transparent = Color.Transparent
