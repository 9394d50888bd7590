/*
 * Fills the caller's map with a base64 image per proof in a flat list, keyed by proof id string;
 * empty URLs and results are skipped.
 */
package com.caldaria.merchant.ui.util

import android.util.Log

import com.caldaria.merchant.data.model.DeliveryProof

internal suspend fun PdfExportHelper.loadOrderProofImages(allProofs: List<DeliveryProof>, proofImages: MutableMap<String, String>) {
    for (proof in allProofs) {
        try {
            if (proof.photoUrl.isNotEmpty()) {
                val base64 = loadImageAsBase64(proof.photoUrl)
                if (base64.isNotEmpty()) {
                    proofImages[proof.id.toString()] = base64
                }
            }
        } catch (e: Exception) {
            // One failing proof is logged, and the loop continues with the rest.
            Log.e("PdfExportHelper", "加载图片失败: ${proof.photoUrl}", e)
        }
    }
}
