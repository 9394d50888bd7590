/*
 * Turns a per-candidate content-type function into an index lookup; an index outside candidates
 * makes the list access throw.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.data.api.PesticideCatalogCandidate

internal class CandidateContentTypeAt(
    private val contentType: (PesticideCatalogCandidate) -> Any?,
    private val candidates: List<PesticideCatalogCandidate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(candidates[index])
}
