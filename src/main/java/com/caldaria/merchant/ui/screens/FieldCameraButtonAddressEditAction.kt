/*
 * Handles edits to the address field: it stores the typed text and tags its source as manually
 * corrected, replacing any source set earlier, such as the service address.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class FieldCameraButtonAddressEditAction(
    private val address: MutableState<String>,
    private val addressSource: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        address.value = value
        addressSource.value = "MANUAL_CORRECTED"
    }
}
