/*
 * Returns a click handler that clears the pending delete, sets busy and launches deleteVehicle in
 * the given scope.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun DeleteClick(
    scope: CoroutineScope,
    deleting: MutableState<DeliveryVehicle?>,
    busy: MutableState<Boolean>,
    vehicle: DeliveryVehicle,
    context: Context,
): () -> Unit {
    return {
        deleting.value = null
        busy.value = true
        // The delete runs asynchronously, so the handler returns right away.
        scope.launch {
            deleteVehicle(vehicle, context, busy)
        }
    }
}
