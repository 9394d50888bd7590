/*
 * Click callback that writes its vehicle into the shared deleting state, replacing any vehicle
 * stored there before.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryVehicle

internal class DeleteVehicleAction(
    private val vehicle: DeliveryVehicle,
    private val deleting: MutableState<DeliveryVehicle?>
) : () -> Unit {
    override fun invoke() { deleting.value = vehicle }
}
