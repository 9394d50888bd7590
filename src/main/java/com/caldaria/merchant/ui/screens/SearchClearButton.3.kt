/*
 * Trailing icon for the search field: it shows a clear button only while the shared query holds
 * text.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 搜索框清除按钮 — query 非空时显示 */
private class SearchClearButton(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // With an empty query nothing is emitted, so the slot stays blank.
        if (searchQuery.value.isNotEmpty()) {
            // Writing "" empties the query, which hides this button on the next recomposition.
            IconButton(onClick = { searchQuery.value = "" }) {
                Icon(Icons.Default.Clear, contentDescription = "Clear")
            }
        }
    }
}
