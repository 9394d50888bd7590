/*
 * Closes the location confirmation dialog by clearing its flag; no address or location state is
 * changed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class FieldCameraButtonDismissConfirmationAction(
    private val showLocationConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLocationConfirmation.value = false
    }
}
