/*
 * Callback that flips the shared boolean state each time it is invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleSectionExpanded(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
