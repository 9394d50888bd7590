/*
 * A function object that writes each string it receives into the shared variety state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class VarietyCallback(
    private val variety: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        variety.value = value
    }
}
