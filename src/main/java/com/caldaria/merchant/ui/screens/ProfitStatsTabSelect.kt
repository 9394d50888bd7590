/*
 * Tab click action that writes its fixed index into the shared selected-tab state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class ProfitStatsTabSelect(
    private val index: Int,
    private val selectedTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = index
    }
}
