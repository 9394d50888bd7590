/*
 * Callback that selects the first tab by writing index 0 to the shared tab state.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private class SelectFirstTabAction(
    private val selectedTab: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        selectedTab.value = 0
    }
}
