/*
 * Callback that writes the chosen month into the shared state, so that state's readers recompose.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableIntState

internal class SetMonthAction(
    private val monthState: MutableIntState
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        monthState.intValue = it
    }
}
