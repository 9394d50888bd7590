/*
 * Returns a handler that cancels a pending delete by clearing the selected vehicle.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryVehicle

private fun DismissDelete(deleting: MutableState<DeliveryVehicle?>): () -> Unit {
    return { deleting.value = null }
}
