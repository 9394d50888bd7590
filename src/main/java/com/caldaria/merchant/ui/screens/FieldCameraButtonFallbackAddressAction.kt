/*
 * Used when phone location is off. It closes the location-disabled prompt and fills the address
 * with the fallback service address. It marks the source as the service address, sets a notice and
 * opens the confirmation dialog so the user can check the result.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class FieldCameraButtonFallbackAddressAction(
    private val fallbackAddress: String,
    private val showLocationDisabled: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val addressSource: MutableState<String>,
    private val locationNotice: MutableState<String>,
    private val showLocationConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLocationDisabled.value = false
        // ifBlank also replaces a whitespace-only fallback with the fixed placeholder text.
        address.value = fallbackAddress.ifBlank { "现场位置待补充" }
        addressSource.value = "SERVICE_ADDRESS"
        locationNotice.value = "未启用手机定位，请确认或修改服务地址"
        showLocationConfirmation.value = true
    }
}
