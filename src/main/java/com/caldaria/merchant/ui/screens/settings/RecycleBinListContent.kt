/*
 * Builds the rows of the recycle bin's lazy list. The summary, search field and type filter always
 * come first, then an error card when an error is set. After that comes exactly one of three
 * things: skeleton placeholders, an empty state, or one card per record. The records list supplies
 * the cards, while allItems decides the loading and empty cases. Tapping restore on a card only
 * stores that item in confirm.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.RecycleBinItem
import kotlinx.coroutines.CoroutineScope

internal class RecycleBinListContent(
    private val records: List<RecycleBinItem>,
    private val allItems: MutableState<List<RecycleBinItem>>,
    private val query: MutableState<String>,
    private val typeFilter: MutableState<String>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val confirm: MutableState<RecycleBinItem?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { RecycleBinSummary(allItems) }
        lazyColumn.item { RecycleBinSearchField(query) }
        lazyColumn.item { RecycleBinFilterRow(typeFilter, allItems) }
        errorOf(error)?.let {
            lazyColumn.item { RecycleBinErrorCard(it, scope, loading, allItems, error) }
        }
        // Placeholder cards are only shown while nothing has been loaded yet.
        if (isLoading(loading) && allItemsOf(allItems).isEmpty()) {
            lazyColumn.items(4) { GovernanceSettingsSkeleton() }
        } else if (records.isEmpty()) {
            // Reached when records is empty and no first load is running; a reload that already
            // has items falls through to the list instead.
            lazyColumn.item { RecycleBinEmptyState(allItems) }
        } else {
            lazyColumn.items(
                records.size,
                key = { index -> recycleBinItemKey(records[index]) },
                contentType = { null },
            ) { index ->
                val item = records[index]
                RecycleRecordCard(item = item, onRestore = {
                    setConfirm(confirm, item)
                })
            }
        }
    }
}
