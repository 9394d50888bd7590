/*
 * Collapses a preview card by writing false to the shared expanded state, which recomposes
 * anything reading it.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

private class CollapsePreviewCardAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
