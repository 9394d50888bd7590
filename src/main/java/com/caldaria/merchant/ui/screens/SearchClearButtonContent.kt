/*
 * Shows a clear button only while the shared search query is non-empty; clicking it empties the
 * query, which hides the button again.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchClearButtonContent(
    private val searchQueryState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (searchQueryState.value.isNotEmpty()) {
            // The action is remembered without keys, so it keeps the first state object passed in.
            IconButton(
                onClick = remember { ClearSearchQueryAction(searchQueryState) },
                content = `ComposableSingletons$CustomersScreenKt`.`lambda-4`
            )
        }
    }
}
