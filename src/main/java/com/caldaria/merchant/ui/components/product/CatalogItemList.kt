/*
 * Renders catalog search results as a lazy list with one card per item, keyed by item id. Clicking
 * a card looks up the item's details on the given coroutine scope. While the lookup runs,
 * resolvingId holds that item's id, which marks its card as resolving and makes clicks on every
 * card return early. On success the detailed item goes to onSelected. On failure an error message
 * is set and the list entry itself is passed on instead.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.PesticideCatalogItem
import com.caldaria.merchant.data.api.PesticideCatalogService
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// -------- Result list ------------------------------------------------------
private class CatalogItemList(
    private val results: MutableState<List<PesticideCatalogItem>>,
    private val resolvingId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onSelected: (PesticideCatalogItem) -> Unit,
    private val error: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyColumn: LazyListScope
    ) {
        // The list is read once, so the key and content lambdas index the same snapshot.
        val list = results.value
        lazyColumn.items(
            count = list.size,
            key = { index -> CatalogItemKey(list[index]) },
            contentType = { null }
        ) { index ->
            val item = list[index]
            CatalogResultCard(
                item = item,
                resolving = resolvingId.value == item.id,
                onClick = {
                    if (resolvingId.value != null) return@CatalogResultCard
                    resolvingId.value = item.id
                    scope.launch {
                        val detail = PesticideCatalogService
                            .getById(item.id)
                        detail.onSuccess { d -> onSelected(d) }
                        // Fall back to the list entry when the detail lookup fails
                        if (detail.isFailure) {
                            error.value = appString(R.string.auto_l10n_29e5274e84f5)
                            onSelected(item)
                        }
                        // This is cleared after either outcome, so cards accept clicks again.
                        resolvingId.value = null
                    }
                }
            )
        }
    }
}
