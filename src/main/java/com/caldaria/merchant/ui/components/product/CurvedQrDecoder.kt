package com.caldaria.merchant.ui.components.product

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.roundToInt

/**
 * Last try for a QR code printed on a round bottle: the middle of the frame is read as the front
 * of a cylinder and unrolled (columns near the edges are spread out again) before a QR read.
 */
internal object CurvedQrDecoder {
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")

    fun decode(matrix: BitMatrix): String? {
        val width = matrix.width
        val height = matrix.height
        if (width < 21 || height < 21) return null
        val radius = width / 2.0
        val outWidth = (Math.PI * radius * 0.9).roundToInt()
        val pixels = ByteArray(outWidth * height)
        for (u in 0 until outWidth) {
            // Arc position on the cylinder to the column it was photographed at.
            val s = (u - outWidth / 2.0) / radius
            val x = (radius + radius * kotlin.math.sin(s.coerceIn(-Math.PI / 2, Math.PI / 2))).roundToInt()
                .coerceIn(0, width - 1)
            for (y in 0 until height) {
                pixels[y * outWidth + u] = if (matrix.get(x, y)) 0 else 255.toByte()
            }
        }
        val source = PlanarYUVLuminanceSource(pixels, outWidth, height, 0, 0, outWidth, height, false)
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text }.getOrNull()
    }
}
