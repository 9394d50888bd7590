/*
 * Replaces the shared search query with each string it is given, which recomposes whatever reads
 * that state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryChangeAction(
    private val searchQueryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQueryState.value = it
    }
}
