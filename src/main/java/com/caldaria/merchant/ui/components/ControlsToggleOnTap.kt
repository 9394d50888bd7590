/*
 * Toggles the controls-visibility flag on each tap by writing back the negation of the value it
 * reads.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.geometry.Offset

internal class ControlsToggleOnTap(
    private val showControls: androidx.compose.runtime.MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setShowControls(showControls, !readShowControls(showControls))
    }
}
