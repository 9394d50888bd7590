/*
 * Callback that selects the second tab by writing index 1 to the shared tab state.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private class SelectSecondTabAction(
    private val selectedTab: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        selectedTab.value = 1
    }
}
