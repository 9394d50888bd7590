/*
 * Callback that inverts the given boolean state on every invocation, switching true to false and
 * back.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleSectionFromTextButton(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
