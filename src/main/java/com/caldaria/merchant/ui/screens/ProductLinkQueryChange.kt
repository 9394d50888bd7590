package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores the search query typed in [ProductLinkSelector].
 */
internal class ProductLinkQueryChange(
    private val queryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {

            // Replaces the whole query with each new text value typed.
            queryState.value = it
        
    }
}
