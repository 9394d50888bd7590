package com.caldaria.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB; the leading FF makes every color fully opaque.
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

/**
 * Same value as BorderMedium; the two are separate, so changing one leaves the other.
 */
val TextHint = Color(0xFFBDBDBD)

val BorderLight = Color(0xFFE0E0E0)

val BorderMedium = Color(0xFFBDBDBD)

val White = Color.White

val Black = Color.Black

val Transparent = Color.Transparent
