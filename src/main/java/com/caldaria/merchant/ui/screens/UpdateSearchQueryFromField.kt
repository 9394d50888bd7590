package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Copies text typed in the field straight into the shared query state.
 */
private fun updateSearchQueryFromField(query: String, searchQuery: MutableState<String>) {
    searchQuery.value = query
}
