/*
 * Makes a vehicle the default by its id. It reports the result through finish with the
 * default-updated message, and clears the editing vehicle only when the call succeeded.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryVehicle
import com.caldaria.merchant.data.repository.DeliveryVehicleRepository

internal suspend fun setDefaultVehicle(
    vehicle: DeliveryVehicle,
    context: Context,
    busy: MutableState<Boolean>,
    editing: MutableState<DeliveryVehicle?>,
) {
    val result = DeliveryVehicleRepository.setDefault(vehicle.id)
    finish(context, busy, result, R.string.vehicle_default_updated)
    if (result.isSuccess) editing.value = null
}
