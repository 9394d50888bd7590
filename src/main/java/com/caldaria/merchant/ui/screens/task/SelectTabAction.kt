package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableIntState

internal class SelectTabAction(
    private val selectedTab: MutableIntState
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Stored as given, with no range check on the index.
        selectedTab.intValue = it
    }
}
