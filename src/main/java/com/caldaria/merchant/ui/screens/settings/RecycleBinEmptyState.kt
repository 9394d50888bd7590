/*
 * Shows the recycle bin's empty placeholder in a lazy list item, passing a restore icon, a title
 * and a hint to GovernanceEmptyState.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.RecycleBinItem

@Composable
fun LazyItemScope.RecycleBinEmptyState(allItems: MutableState<List<RecycleBinItem>>) {
    GovernanceEmptyState(
        iconRes = R.drawable.heji_settings_restore,
        title = stringResource(if (allItems.value.isEmpty()) R.string.governance_recycle_empty else R.string.governance_no_filter_result),
        hint = stringResource(R.string.governance_recycle_empty_hint),
    )
}
