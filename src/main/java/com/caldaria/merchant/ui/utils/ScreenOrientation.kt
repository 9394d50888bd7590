/*
 * The two orientation values that ScreenInfo records.
 */
package com.caldaria.merchant.ui.utils

enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
