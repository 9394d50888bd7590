/*
 * Turns a per-candidate key function into an index lookup; an out-of-range index throws from the
 * list access.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.data.api.PesticideCatalogCandidate

internal class CandidateKeyAt(
    private val key: (PesticideCatalogCandidate) -> Any,
    private val candidates: List<PesticideCatalogCandidate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(candidates[index])
}
