package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableIntState

/**
 * Selects a tab: invoked with an index, or, bound to one index, with none, so each tab gets its
 * own no-argument callback.
 */
internal class SelectTabAction(
    private val onTabSelected: (Int) -> Unit,
    private val index: Int = 0
) : (Int) -> Unit, () -> Unit {
    // Stored as given, with no range check on the index.
    constructor(selectedTab: MutableIntState) : this({ selectedTab.intValue = it })

    override fun invoke(it: Int) {
        onTabSelected(it)
    }

    override fun invoke() { selectTab() }

    private fun selectTab() = onTabSelected(index)
}
