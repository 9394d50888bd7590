/*
 * Leaves search mode and empties the query, resetting both shared search states in one call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun clearSearch(
    isSearchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    isSearchActive.value = false
    searchQuery.value = ""
}
