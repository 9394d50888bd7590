/*
 * Builds the entity-type filter chips for the recycle bin. It reads the selected option from
 * typeFilter and writes a tapped option back into it.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.RecycleBinItem

@Composable
fun LazyItemScope.RecycleBinFilterRow(typeFilter: MutableState<String>, allItems: MutableState<List<RecycleBinItem>>) {
    GovernanceFilterRow(
        selected = typeFilter.value,
        options = listOf("ALL", "PRODUCT", "CUSTOMER", "ORDER"),
        labelOf = { if (it == "ALL") stringResource(R.string.governance_filter_all) else entityLabel(it) },
        countOf = { option -> if (option == "ALL") allItems.value.size else allItems.value.count { it.entityType == option } },
        onSelect = { typeFilter.value = it },
    )
}
