/*
 * Shows a clear button only while the query read from the shared MutableState is non-empty;
 * tapping it writes an empty string back through writeSearchQuery.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.ui.theme.AppColors

internal class SearchClearButton(
    private val searchQueryDelegate: MutableState<String>,
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the query is empty, nothing is emitted here, so the slot stays blank.
        if (readSearchQuery(searchQueryDelegate).isNotEmpty()) {
            // remember keeps the same click lambda across recompositions instead of building a new
            // one each time.
            IconButton(onClick = remember { { writeSearchQuery(searchQueryDelegate, "") } }) {
                Icon(Icons.Default.Clear, null, tint = colors.textTertiary)
            }
        }
    }
}
