/*
 * Fills the caller's map with a base64 image per proof, keyed by proof id string, skipping empty
 * URLs and empty results.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.DeliveryProof

private suspend fun PdfExportHelper.loadShareProofImages(allProofs: List<DeliveryProof>, proofImages: MutableMap<String, String>) {
    for (proof in allProofs) {
        try {
            if (proof.photoUrl.isNotEmpty()) {
                val base64 = loadImageAsBase64(proof.photoUrl)
                if (base64.isNotEmpty()) {
                    // A duplicate proof id overwrites the earlier entry.
                    proofImages[proof.id.toString()] = base64
                }
            }
        } catch (e: Exception) {
            // Images that fail to load are skipped silently
        }
    }
}
