/*
 * Sets the shared map mode to LIST and ignores the string argument it receives.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class SwitchToListMode(private val modeState: MutableState<HarmonyMapMode>) : (String) -> Unit {
    override fun invoke(it: String) {
        modeState.value = HarmonyMapMode.LIST
    }
}
