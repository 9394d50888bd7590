/*
 * Makes the given warehouse the default by its id and reports the result with a success message.
 * On success it clears editing so the edit form closes.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.utils.appString

internal suspend fun warehouseManagementSetDefaultAction(
    warehouse: Warehouse,
    context: Context,
    busy: MutableState<Boolean>,
    editing: MutableState<Warehouse?>
) {
    val result = WarehouseRepository.setDefault(warehouse.id)
    warehouseManagementDialogReport(
        context,
        busy,
        result,
        appString(R.string.warehouse_set_main_success)
    )
    if (result.isSuccess) {
        editing.value = null
    }
}
