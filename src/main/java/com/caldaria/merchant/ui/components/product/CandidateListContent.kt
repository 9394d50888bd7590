/*
 * Fills a lazy list with one entry per candidate: keys come from each item id, every entry shares
 * a null content type, and each entry renders CandidateListItem at its index. Item ids must be
 * unique, since Compose rejects duplicate keys.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.lazy.LazyListScope
import com.caldaria.merchant.data.api.PesticideCatalogCandidate
import com.caldaria.merchant.data.api.PesticideCatalogItem

internal class CandidateListContent(
    private val candidates: List<PesticideCatalogCandidate>,
    private val onSelected: (PesticideCatalogItem) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Entries are keyed by catalog item id so selection state follows the item.
        lazyColumn.items(
            count = candidates.size,
            key = CandidateKeyAt(CandidateIdMapper, candidates),
            contentType = CandidateContentTypeAt(NullContentType, candidates),
        ) { index -> CandidateListItem(index, candidates, onSelected) }
    }
}
