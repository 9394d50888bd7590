/*
 * Saves the warehouse form. It creates a new warehouse when editing holds null, and otherwise
 * updates a copy of the edited warehouse with the new name, address and remark, keeping its other
 * fields. The result and a message matching the case are handed to warehouseManagementDialogReport
 * together with busy.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.utils.appString

internal suspend fun warehouseManagementSaveAction(
    name: String,
    address: String,
    remark: String,
    editing: MutableState<Warehouse?>,
    context: Context,
    busy: MutableState<Boolean>,
    creating: MutableState<Boolean>
) {
    val current = editing.value
    val result = if (current == null) {
        WarehouseRepository.create(name, address, remark)
    } else {
        WarehouseRepository.update(
            current.copy(
                name = name,
                address = address,
                remark = remark
            )
        )
    }
    warehouseManagementDialogReport(
        context,
        busy,
        result,
        appString(
            if (current == null) R.string.warehouse_created else R.string.warehouse_updated
        )
    )
    // Both flags are cleared only on success, which closes the form. A failure leaves the form
    // open so the input can be retried.
    if (result.isSuccess) {
        creating.value = false
        editing.value = null
    }
}
