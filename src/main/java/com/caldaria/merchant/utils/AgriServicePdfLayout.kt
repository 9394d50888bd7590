/*
 * Fits a bitmap inside a frame, keeping its aspect ratio and centring it, and fills the whole
 * frame when a bitmap dimension is not positive.
 */
package com.caldaria.merchant.utils

fun calculatePdfFitCenter(
    bitmapWidth: Int,
    bitmapHeight: Int,
    frameLeft: Float,
    frameTop: Float,
    frameWidth: Float,
    frameHeight: Float
): PdfImagePlacement {
    if (bitmapWidth <= 0 || bitmapHeight <= 0) {
        return PdfImagePlacement(frameLeft, frameTop, frameWidth, frameHeight)
    }
    // For example, a 200×100 bitmap in a 100×100 frame gets scale 0.5, giving 100×50 with top
    // offset 25.
    val scale = minOf(frameWidth / bitmapWidth, frameHeight / bitmapHeight)
    val width = bitmapWidth * scale
    val height = bitmapHeight * scale
    return PdfImagePlacement(
        left = frameLeft + (frameWidth - width) / 2f,
        top = frameTop + (frameHeight - height) / 2f,
        width = width,
        height = height
    )
}
