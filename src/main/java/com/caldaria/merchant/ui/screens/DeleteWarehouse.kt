/*
 * Deletes a warehouse by id through WarehouseRepository, then passes the result, the busy flag and
 * the success text to reportWarehouseResult. It clears deleting only when the call succeeds.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.utils.appString

/** Deletes one warehouse through the repository and surfaces the outcome. */
internal suspend fun deleteWarehouse(
    warehouse: Warehouse,
    context: Context,
    busy: MutableState<Boolean>,
    deleting: MutableState<Warehouse?>
) {
    val result = WarehouseRepository.delete(warehouse.id)
    reportWarehouseResult(
        context,
        busy,
        result,
        appString(R.string.warehouse_deleted_success)
    )
    // After a failed call, deleting still holds the warehouse; only success resets it to null.
    if (result.isSuccess) {
        deleting.value = null
    }
}
