/*
 * Fixed colour constants that don't follow the app theme or dark mode: four status colours, most
 * with a light background, four text shades, three border shades and two backgrounds.
 */
package com.caldaria.merchant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The web console's palette, used by the delivery task screens.
 */
object Vue3Colors {
    val primary = Color(0xFF409EFF)
    val primaryLight = Color(0xFFECF5FF)
    val success = Color(0xFF67C23A)
    val warning = Color(0xFFE6A23C)
    val warningLight = Color(0xFFFDF6EC)
    val danger = Color(0xFFF56C6C)
    val dangerLight = Color(0xFFFEF0F0)
    val info = Color(0xFF909399)
    val infoLight = Color(0xFFF4F4F5)

    val textPrimary = Color(0xFF303133)
    val textRegular = Color(0xFF606266)
    val textSecondary = Color(0xFF909399)
    val textPlaceholder = Color(0xFFA8ABB2)

    val borderBase = Color(0xFFDCDFE6)
    val borderLight = Color(0xFFE4E7ED)
    val borderLighter = Color(0xFFEBEEF5)

    val bgPage = Color(0xFFF2F3F5)
    val bgWhite = Color.White
}
