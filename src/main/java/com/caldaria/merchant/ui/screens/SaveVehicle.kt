/*
 * Saves the vehicle form: it creates a new vehicle when nothing is being edited, otherwise it
 * updates a copy of the edited one with the form values. It then passes the result to finish and
 * closes the form only on success.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryVehicle
import com.caldaria.merchant.data.repository.DeliveryVehicleRepository

internal suspend fun saveVehicle(
    plate: String,
    name: String,
    driver: String,
    phone: String,
    remark: String,
    editing: MutableState<DeliveryVehicle?>,
    context: Context,
    busy: MutableState<Boolean>,
    creating: MutableState<Boolean>,
) {
    // Read once, so the create/update choice and the message both use this value even if editing
    // changes during the suspend.
    val current = editing.value
    val result = if (current == null) {
        DeliveryVehicleRepository.create(
            plate = plate,
            name = name,
            driver = driver,
            phone = phone,
            remark = remark,
        )
    } else {
        DeliveryVehicleRepository.update(
            current.copy(
                plateNumber = plate,
                name = name,
                driverName = driver,
                driverPhone = phone,
                remark = remark,
            ),
        )
    }
    finish(
        context = context,
        busy = busy,
        result = result,
        success = if (current == null) R.string.vehicle_created else R.string.vehicle_updated,
    )
    // On failure both flags keep their values, so the form stays open.
    if (result.isSuccess) {
        creating.value = false
        editing.value = null
    }
}
