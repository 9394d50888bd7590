/*
 * A callback with no arguments that switches the shared input mode to its mode and clears the
 * entered weight.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectModeAction(
    private val mode: String,
    private val inputMode: MutableState<String>,
    private val inputWeight: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inputMode.value = mode
        inputWeight.value = ""
    }
}
