/*
 * Search field onValueChange handler that copies each new text into the shared query state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/** 搜索框 onValueChange — 更新搜索词 */
private class SearchQueryChanged(
    private val searchQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
    }
}
