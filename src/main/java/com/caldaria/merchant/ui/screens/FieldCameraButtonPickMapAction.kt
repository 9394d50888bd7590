/*
 * Leaves the location confirmation dialog for the map picker. It clears the confirmation flag and
 * raises the picker flag, so the dialog closes as the picker opens.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class FieldCameraButtonPickMapAction(
    private val showLocationConfirmation: MutableState<Boolean>,
    private val showMapPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLocationConfirmation.value = false
        showMapPicker.value = true
    }
}
