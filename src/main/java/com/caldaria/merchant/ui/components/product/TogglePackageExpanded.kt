package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

/**
 * Fits a (Boolean) -> Unit slot. Two calls in a row return the flag to its starting value.
 */
internal class TogglePackageExpanded(
    private val packageExpandedDelegate: MutableState<Boolean>
) : Function1<Boolean, Unit> {

    // Flips the current state; the requested value is not used
    override operator fun invoke(it: Boolean) {
        packageExpandedDelegate.value = !packageExpandedDelegate.value
    }
}
