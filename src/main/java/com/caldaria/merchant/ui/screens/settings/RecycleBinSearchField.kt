/*
 * Binds the recycle bin search box to the query state. The field shows query.value, and each edit
 * replaces that value with the new text.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

@Composable
fun LazyItemScope.RecycleBinSearchField(query: MutableState<String>) {
    GovernanceSearchField(
        query = query.value,
        onQueryChange = { query.value = it },
        placeholder = stringResource(R.string.governance_recycle_search),
    )
}
