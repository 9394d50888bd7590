package com.caldaria.merchant.ui.components

/**
 * Forwards each search query change to the caller.
 */
private class SearchQueryChangeForwarder(
    private val onSearchQueryChange: (String) -> Unit
) : (String) -> Unit {
    /**
     * Passes every query on unchanged, including the empty string.
     */
    override fun invoke(query: String) {
        onSearchQueryChange(query)
    }
}
