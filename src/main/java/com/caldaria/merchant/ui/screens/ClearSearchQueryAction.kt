/*
 * Clears the search query by writing an empty string into the shared state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchQueryAction(
    private val searchQueryState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        searchQueryState.value = ""
    }
}
