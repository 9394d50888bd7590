/*
 * Serves as the filter row's select callback, passing the chosen key to setFilter together with
 * the shared filter state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class FilterSelectedHandler(
    private val filter: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(selected: String) {
        setFilter(filter, selected)
    }
}
