/*
 * Shows an error message in a lazy list item. Its retry action calls recycleBinLoad with the
 * caller's scope and the same loading, items and error state holders.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.RecycleBinItem
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.RecycleBinErrorCard(
    message: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    allItems: MutableState<List<RecycleBinItem>>,
    error: MutableState<String?>,
) {
    GovernanceErrorCard(message) { recycleBinLoad(scope, loading, allItems, error) }
}
