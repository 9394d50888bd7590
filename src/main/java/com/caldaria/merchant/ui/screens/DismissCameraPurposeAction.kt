/*
 * Callable that hides the camera-purpose explanation by setting its shared visibility flag to
 * false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit

internal class DismissCameraPurposeAction(
    private val showCameraPurpose: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCameraPurpose.value = false
    }
}
