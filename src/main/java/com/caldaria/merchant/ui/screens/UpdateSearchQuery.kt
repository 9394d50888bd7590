package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the given text, unchanged, into the shared search query state.
 */
private fun updateSearchQuery(query: String, searchQuery: MutableState<String>) {
    searchQuery.value = query
}
