/*
 * Deletes a vehicle by its id through the repository, then passes the result, busy flag and
 * deleted message to finish.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryVehicle
import com.caldaria.merchant.data.repository.DeliveryVehicleRepository

internal suspend fun deleteVehicle(
    vehicle: DeliveryVehicle,
    context: Context,
    busy: MutableState<Boolean>,
) {
    finish(context, busy, DeliveryVehicleRepository.delete(vehicle.id), R.string.vehicle_deleted)
}
