/*
 * Callback that writes the chosen day into the shared state, so that state's readers recompose.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableIntState

internal class SetDayAction(
    private val dayState: MutableIntState
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        dayState.intValue = it
    }
}
