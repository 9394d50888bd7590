/*
 * Packages the current selection as a no-argument callback: when invoked, it passes the trimmed
 * address and the selected point's latitude and longitude to onConfirm.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng

internal class ConfirmClickAction(
    private val onConfirm: (String, Double, Double) -> Unit,
    private val selectedAddress: MutableState<String>,
    private val selectedPoint: MutableState<LatLng>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(selectedAddress.value.trim(), selectedPoint.value.latitude, selectedPoint.value.longitude)
    }
}
