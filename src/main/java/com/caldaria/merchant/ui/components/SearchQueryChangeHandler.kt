/*
 * Returns a handler storing each new search text in the query state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal fun productSelectionSearchQueryChange(
    searchQuery: MutableState<String>
): (String) -> Unit = { query -> setProductSelectionSearchQuery(searchQuery, query) }
