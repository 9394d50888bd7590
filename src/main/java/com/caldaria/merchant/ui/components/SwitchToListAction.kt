/*
 * Sets the shared map mode to LIST when invoked, taking no arguments.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class SwitchToListAction(private val modeState: MutableState<HarmonyMapMode>) : () -> Unit {
    override fun invoke() {
        modeState.value = HarmonyMapMode.LIST
    }
}
