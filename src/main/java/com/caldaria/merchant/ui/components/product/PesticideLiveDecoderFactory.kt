/*
 * Builds the live camera decoder: base hints merged with the live hints configure one
 * MultiFormatReader, which PesticideLiveDecoder wraps for its fallback passes.
 */
package com.caldaria.merchant.ui.components.product

import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.Reader
import com.journeyapps.barcodescanner.Decoder
import com.journeyapps.barcodescanner.DecoderFactory

class PesticideLiveDecoderFactory : DecoderFactory {
    override fun createDecoder(baseHints: Map<DecodeHintType, Any?>?): Decoder {
        val hints = mutableMapOf<DecodeHintType, Any>()
        baseHints?.forEach { (k, v) -> if (v != null) hints[k] = v }
        // Applied last, so the live formats and settings replace any matching base hints.
        hints.putAll(PESTICIDE_LIVE_HINTS)
        val reader: Reader = MultiFormatReader().apply { setHints(hints) }
        return PesticideLiveDecoder(reader)
    }
}
