package com.caldaria.merchant.ui.util

/**
 * Screen size breakpoints
 */
enum class ScreenSizeClass {
    /**
     * Declared from smallest to largest, so enum comparisons follow size.
     */
    COMPACT,
    MEDIUM,
    EXPANDED
}
