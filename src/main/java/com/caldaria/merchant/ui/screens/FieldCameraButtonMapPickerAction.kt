/*
 * Moves from the precise-permission prompt to the map picker. It clears the prompt flag and sets
 * the picker flag, so the prompt closes as the picker opens.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class FieldCameraButtonMapPickerAction(
    private val showPrecisePermissionRequired: MutableState<Boolean>,
    private val showMapPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrecisePermissionRequired.value = false
        showMapPicker.value = true
    }
}
