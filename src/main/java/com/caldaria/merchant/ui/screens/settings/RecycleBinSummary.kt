/*
 * Derives three counts from allItems and passes them to RecycleSummaryCard.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.RecycleBinItem

@Composable
fun LazyItemScope.RecycleBinSummary(allItems: MutableState<List<RecycleBinItem>>) {
    val totalCount = allItems.value.size
    val restorableCount = allItems.value.count { it.canRestore }
    // Restorable and blocked split on canRestore, so together they equal totalCount. For example,
    // three items with one restorable give 3, 1 and 2.
    val blockedCount = allItems.value.count { !it.canRestore }
    RecycleSummaryCard(totalCount, restorableCount, blockedCount)
}
