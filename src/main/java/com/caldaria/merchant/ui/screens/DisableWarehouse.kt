/*
 * Disables a warehouse by id through WarehouseRepository, then passes the result, the busy flag
 * and the success text to reportWarehouseResult. It clears disabling only when the call succeeds.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.utils.appString

/** Disables one warehouse through the repository and surfaces the outcome. */
internal suspend fun disableWarehouse(
    warehouse: Warehouse,
    context: Context,
    busy: MutableState<Boolean>,
    disabling: MutableState<Warehouse?>
) {
    val result = WarehouseRepository.disable(warehouse.id)
    reportWarehouseResult(
        context,
        busy,
        result,
        appString(R.string.warehouse_disabled_success)
    )
    // After a failed call, disabling still holds the warehouse; only success resets it to null.
    if (result.isSuccess) {
        disabling.value = null
    }
}
