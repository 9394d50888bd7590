/*
 * Wraps a confirmed disable as a no-argument callback. Invoking it sets busy to true, then
 * launches disableWarehouse in the given scope with the captured warehouse, context and state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Warehouse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirmed the disable dialog: mark busy and launch [disableWarehouse]. */
internal class WarehouseDisableClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val warehouse: Warehouse,
    private val context: Context,
    private val disabling: MutableState<Warehouse?>
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so busy is already true by the time the coroutine runs.
        busy.value = true
        scope.launch { disableWarehouse(warehouse, context, busy, disabling) }
    }
}
