/*
 * Function object that opens the driver selector by setting its visibility state to true.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private class OpenDriverSelectorAction(
    private val showDriverSelectorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDriverSelector(showDriverSelectorState, true)
    }
}
