/*
 * Click handler bound to one candidate; invoking it passes that candidate's catalog item, not the
 * candidate or its score, to onSelected.
 */
package com.caldaria.merchant.ui.components.product

import com.caldaria.merchant.data.api.PesticideCatalogCandidate
import com.caldaria.merchant.data.api.PesticideCatalogItem

internal class CandidateSelectAction(
    private val onSelected: (PesticideCatalogItem) -> Unit,
    private val candidate: PesticideCatalogCandidate,
) : () -> Unit {
    override fun invoke() {
        onSelected(candidate.item)
    }
}
