/*
 * A value-change callback for the search field that passes each new text to setSearchQuery.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SearchQueryChangeHandler(private val searchQuery: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) =
        setSearchQuery(searchQuery, it)
}
