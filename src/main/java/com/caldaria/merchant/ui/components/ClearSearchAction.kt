/*
 * Returns a handler that resets the search query to an empty string.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal fun clearProductSelectionSearch(searchQuery: MutableState<String>): () -> Unit = {
    setProductSelectionSearchQuery(searchQuery, "")
}
