/*
 * Flips the shared specification expanded flag on every call; the Boolean argument passed in is
 * ignored.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class SpecificationToggle(
    private val specificationExpandedState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        specificationExpandedState.value = !specificationExpandedState.value
    }
}
