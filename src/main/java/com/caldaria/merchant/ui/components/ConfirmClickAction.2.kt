package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng

internal class ConfirmClickAction(
    private val onConfirm: (address: String, latitude: Double, longitude: Double) -> Unit,
    private val selectedAddressState: MutableState<String>,
    private val selectedPointState: MutableState<LatLng>
) : () -> Unit {
    /**
     * Reads address and point at click time, so it always confirms the latest selection. The
     * address is trimmed and may be empty.
     */
    override fun invoke() {
        onConfirm(
            selectedAddressState.value.trim(),
            selectedPointState.value.latitude,
            selectedPointState.value.longitude
        )
    }
}
