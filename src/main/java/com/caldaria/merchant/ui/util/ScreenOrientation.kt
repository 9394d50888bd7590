package com.caldaria.merchant.ui.util

/**
 * Portrait vs Landscape.
 */
enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
