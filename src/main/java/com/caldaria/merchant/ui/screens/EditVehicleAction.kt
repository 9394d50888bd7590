/*
 * Click callback that writes its vehicle into the shared editing state, replacing any vehicle
 * stored there before.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryVehicle

internal class EditVehicleAction(
    private val vehicle: DeliveryVehicle,
    private val editing: MutableState<DeliveryVehicle?>
) : () -> Unit {
    override fun invoke() { editing.value = vehicle }
}
