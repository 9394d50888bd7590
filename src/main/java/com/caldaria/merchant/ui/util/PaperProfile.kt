/*
 * Holds print page margins in millimetres plus layout options, defaulting to 100% font scale,
 * standard density and medium images.
 */
package com.caldaria.merchant.ui.util

data class PaperProfile(
    val marginTopMm: Int,
    val marginBottomMm: Int,
    val marginLeftMm: Int,
    val marginRightMm: Int,
    val fontScalePercent: Int = 100,
    val density: PrintDensity = PrintDensity.STANDARD,
    val imageSize: PrintImageSize = PrintImageSize.MEDIUM,
    val repeatTableHeader: Boolean = true,
    val colorMode: PrintColorMode = PrintColorMode.BRAND
)
