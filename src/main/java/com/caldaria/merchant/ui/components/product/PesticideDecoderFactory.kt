/*
 * Builds the ZXing format lists and hint maps for scanning, plus a factory that turns the gallery
 * hints into a still-image decoder.
 */
package com.caldaria.merchant.ui.components.product

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.journeyapps.barcodescanner.Decoder
import com.journeyapps.barcodescanner.DecoderFactory

/**
 * Live scanning looks for two matrix formats only, fewer than the four in the gallery set.
 */
val PESTICIDE_LIVE_FORMATS = listOf(
    BarcodeFormat.QR_CODE,
    BarcodeFormat.DATA_MATRIX,
)

val PESTICIDE_GALLERY_FORMATS = listOf(
    BarcodeFormat.QR_CODE,
    BarcodeFormat.DATA_MATRIX,
    BarcodeFormat.AZTEC,
    BarcodeFormat.PDF_417,
)

/**
 * Both hint maps differ only in POSSIBLE_FORMATS; TRY_HARDER and UTF-8 apply to each.
 */
val PESTICIDE_DECODE_HINTS: Map<DecodeHintType, Any> = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to PESTICIDE_GALLERY_FORMATS,
    DecodeHintType.TRY_HARDER to true,
    DecodeHintType.CHARACTER_SET to "UTF-8",
)

val PESTICIDE_LIVE_HINTS: Map<DecodeHintType, Any> = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to PESTICIDE_LIVE_FORMATS,
    DecodeHintType.TRY_HARDER to true,
    DecodeHintType.CHARACTER_SET to "UTF-8",
)

/**
 * Decoder for still images (gallery photos): the gallery formats and hints over the base hints.
 */
class PesticideDecoderFactory : DecoderFactory {
    override fun createDecoder(baseHints: Map<DecodeHintType, Any?>?): Decoder {
        val hints = mutableMapOf<DecodeHintType, Any>()
        // Null-valued base hints are dropped, because the merged map holds non-null values only.
        baseHints?.forEach { (k, v) -> if (v != null) hints[k] = v }
        // Put last, so a base POSSIBLE_FORMATS of QR_CODE alone is replaced by the four gallery
        // formats.
        hints.putAll(PESTICIDE_DECODE_HINTS)
        return Decoder(MultiFormatReader().apply { setHints(hints) })
    }
}
