/*
 * Maps a catalog candidate to its item id, which serves as its lazy-list key.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.data.api.PesticideCatalogCandidate

internal object CandidateIdMapper : (PesticideCatalogCandidate) -> Any {
    override fun invoke(candidate: PesticideCatalogCandidate): Any = candidate.item.id
}
