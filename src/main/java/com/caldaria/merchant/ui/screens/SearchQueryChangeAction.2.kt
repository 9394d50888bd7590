/*
 * Callback that writes each new search text straight into the shared query state.
 */
package com.caldaria.merchant.ui.screens

internal class SearchQueryChangeAction(private val searchQuery: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQuery.value = it
    }
}
