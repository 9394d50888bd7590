package com.caldaria.merchant.ui.theme

/**
 * How the app picks light or dark: follow the system, or one fixed choice.
 */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
