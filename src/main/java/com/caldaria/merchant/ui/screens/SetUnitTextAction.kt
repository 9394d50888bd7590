package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Copies each edit of the unit field into the shared unitText state.
 */
private class SetUnitTextAction(
    private val unitText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        unitText.value = it
    }
}
