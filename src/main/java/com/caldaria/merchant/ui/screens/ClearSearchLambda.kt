/*
 * Clears the shared search text by writing an empty string into its state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSearchLambda(
    private val searchQuery: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        searchQuery.value = ""
    }
}
