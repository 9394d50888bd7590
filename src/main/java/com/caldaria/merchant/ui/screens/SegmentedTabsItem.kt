/*
 * Shows two record tabs; selecting one writes its index into selectedTab, which drives the
 * highlighted tab.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SegmentedTabsItem(selectedTab: MutableState<Int>) {
    SegmentedTabs(
        tabs = listOf("返佣记录", "提现记录"),
        selected = selectedTab.value,
        onSelected = { selectedTab.value = it }
    )
}
