/*
 * Lists the eight brand theme values that AppTheme.brandTheme returns.
 */
package com.caldaria.merchant.ui.theme

enum class BrandTheme {
    TEAL,
    VIOLET,
    BLUE,
    ORANGE,
    PINK,
    GREEN,
    RED,
    YELLOW
}
