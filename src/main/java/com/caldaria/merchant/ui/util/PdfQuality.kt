/*
 * Pairs each PDF quality level with a render DPI and a display label.
 */
package com.caldaria.merchant.ui.util

enum class PdfQuality(val dpi: Int, val displayName: String) {
    STANDARD(144, "标准"),
    HIGH(192, "高清"),
    ULTRA(288, "超清")
}
