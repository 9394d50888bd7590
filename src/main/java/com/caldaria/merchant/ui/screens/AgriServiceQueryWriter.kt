/*
 * Text-change callback that writes each new search string into the shared query state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class AgriServiceQueryWriter(
    private val queryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        queryState.value = query
    }
}
