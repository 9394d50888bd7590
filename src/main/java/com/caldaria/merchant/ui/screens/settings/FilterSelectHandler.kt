/*
 * Callable that selects a filter by writing the chosen key into the shared filter state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class FilterSelectHandler(
    private val filter: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        filter.value = it
    }
}
