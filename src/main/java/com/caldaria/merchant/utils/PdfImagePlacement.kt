/*
 * Holds where an image is placed on a PDF page, by position and size.
 */
package com.caldaria.merchant.utils

data class PdfImagePlacement(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
