/*
 * Stores each new search text in the shared state, replacing the previous value outright rather
 * than appending to it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class LegacyPurchaseDialogSearchChanged(
    private val searchState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchState.value = it
    }
}
