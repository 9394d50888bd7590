/*
 * Defines the green brand color and the light and dark Material 3 color schemes built on it. Roles
 * not set here keep the library defaults.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Shared as primary in both schemes, with white text and icons on it.
 */
val JinXiaoTheme = Color(0xFF2E7D32)
val JinXiaoLightColors: ColorScheme = lightColorScheme(
    primary = JinXiaoTheme,
    onPrimary = Color.White,
    secondary = Color(0xFF4CAF50),
    onSecondary = Color.White,
    tertiary = Color(0xFF8BC34A),
    onTertiary = Color.Black,
    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF121212),
    surface = Color.White,
    onSurface = Color(0xFF121212),
)

/**
 * Same accent colors as the light scheme; only the background, surface and their on-colors are
 * inverted.
 */
val JinXiaoDarkColors: ColorScheme = darkColorScheme(
    primary = JinXiaoTheme,
    onPrimary = Color.White,
    secondary = Color(0xFF4CAF50),
    onSecondary = Color.White,
    tertiary = Color(0xFF8BC34A),
    onTertiary = Color.Black,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF242424),
    onSurface = Color.White,
)
