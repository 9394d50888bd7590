/*
 * A single shared, stateless function object that maps a vehicle to its id string.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.DeliveryVehicle

internal object VehicleIdGetter : (DeliveryVehicle) -> String {
    override fun invoke(vehicle: DeliveryVehicle) = vehicle.id
}
