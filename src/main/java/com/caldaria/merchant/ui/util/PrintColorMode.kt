/*
 * Two colour choices for printing: BRAND or MONOCHROME.
 */
package com.caldaria.merchant.ui.util

enum class PrintColorMode {
    BRAND,
    MONOCHROME
}
