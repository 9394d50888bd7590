package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.PesticideCatalogCandidate
import com.caldaria.merchant.data.api.PesticideCatalogItem

/**
 * One card per candidate. The card never shows a detail lookup in progress, and its badge formats
 * candidate.score through the match-score string.
 */
@Composable
internal fun LazyItemScope.CandidateListItem(
    index: Int,
    candidates: List<PesticideCatalogCandidate>,
    onSelected: (PesticideCatalogItem) -> Unit,
) {
    // The index comes from the lazy list, so it must lie inside the list passed in.
    val candidate = candidates[index]
    val item = candidate.item
    CatalogResultCard(
        item = item,
        resolving = false,
        onClick = CandidateSelectAction(onSelected, candidate),
        badge = stringResource(R.string.pesticide_catalog_match_score, candidate.score),
    )
}
