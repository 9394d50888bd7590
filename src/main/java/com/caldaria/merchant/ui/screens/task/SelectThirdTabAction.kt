/*
 * Callback that selects the third tab by writing index 2 to the shared tab state.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private class SelectThirdTabAction(
    private val selectedTab: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        selectedTab.value = 2
    }
}
