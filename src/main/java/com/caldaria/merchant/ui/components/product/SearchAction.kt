/*
 * Captures the coroutine scope and the state holders once, so a caller can trigger a search
 * through a plain () -> Unit callback. Each call passes the same holders to search in constructor
 * order, so any updates search makes land in state that the caller already holds.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.PesticideCatalogItem
import kotlinx.coroutines.CoroutineScope

// -------- Search action ----------------------------------------------------
private class SearchAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val results: MutableState<List<PesticideCatalogItem>>,
    private val catalogTotal: MutableIntState,
    private val detailEnriched: MutableIntState
) : () -> Unit {
    override fun invoke() {
        search(
            scope,
            query,
            loading,
            hasSearched,
            error,
            results,
            catalogTotal,
            detailEnriched
        )
    }
}
