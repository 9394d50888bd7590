package com.caldaria.merchant.ui.components.product

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.Reader
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.Decoder

/**
 * Live camera decoder. Tries a normal decode first (HybridBinarizer, then
 * GlobalHistogram), then the same on the inverted source. When all of that
 * fails, every sixth consecutive miss it runs [CurvedQrDecoder] on the
 * hybrid black matrix and wraps the decoded text in a QR_CODE [Result].
 */
class PesticideLiveDecoder(reader: Reader) : Decoder(reader) {
    /**
     * Consecutive frames with no decode; every success resets it, so the curved pass runs on the
     * 6th, 12th, 18th miss in a row.
     */
    private var misses = 0
    override fun decode(source: LuminanceSource): Result? {
        val hybrid = BinaryBitmap(HybridBinarizer(source))
        decode(hybrid)?.let { misses = 0; return it }
        decode(BinaryBitmap(GlobalHistogramBinarizer(source)))?.let { misses = 0; return it }
        // invert() is wrapped so a source that cannot be inverted skips the inverted passes
        // instead of throwing.
        runCatching { source.invert() }.getOrNull()?.let { inverted ->
            decode(BinaryBitmap(HybridBinarizer(inverted)))?.let { misses = 0; return it }
            decode(BinaryBitmap(GlobalHistogramBinarizer(inverted)))?.let { misses = 0; return it }
        }
        misses++
        if (misses % 6 != 0) return null
        // The curved fallback is costly, so it only runs on every sixth consecutive miss.
        val text = runCatching { CurvedQrDecoder.decode(hybrid.blackMatrix) }.getOrNull()
        return if (text != null) {
            misses = 0
            Result(text, null, emptyArray<ResultPoint>(), BarcodeFormat.QR_CODE)
        } else {
            null
        }
    }
}
