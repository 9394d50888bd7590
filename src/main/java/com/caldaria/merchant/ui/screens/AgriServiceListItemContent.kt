/*
 * Renders the list's leading header and search bar from the case list, the due count and three
 * MutableState holders owned by the caller. Each user action goes to a small function object:
 * going back pops the NavController, create and filter buttons set their sheet flags to true, and
 * typing writes the query text. The screen reads those same state objects, so these writes open
 * sheets or refilter on the next recomposition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.AgriServiceCase

internal class AgriServiceListItemContent(
    private val allCases: List<AgriServiceCase>,
    private val dueCount: Int,
    private val navController: NavController,
    private val showCreateState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val showFilterSheetState: MutableState<Boolean>,
) {
    // Header and search bar shown as the first item of the list.
    @Composable
    fun LazyItemScope.Content() {
        // The header's total is the size of the full list passed in, not of any filtered subset.
        AgriWorkbenchHeader(
            allCases.size,
            dueCount,
            AgriServiceListPopBack(navController),
            remember { AgriServiceOpenCreateSheet(showCreateState) }
        )
        AgriWorkbenchSearch(
            queryState.value,
            remember { AgriServiceQueryWriter(queryState) },
            remember { AgriServiceOpenFilterSheet(showFilterSheetState) }
        )
    }
}
