/*
 * Adapts the query state into a (String) -> Unit callback that forwards each value to
 * writeSearchQuery.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class SearchQueryWriter(private val searchQueryDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = writeSearchQuery(searchQueryDelegate, it)
}
