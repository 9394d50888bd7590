package com.caldaria.merchant.ui.theme

/**
 * Central theme tokens.
 */
object CaldaRiaTheme {
    /**
     * One ThemeColors instance, built on first access and shared by every caller.
     */
    val colors: ThemeColors = ThemeColors()
}
