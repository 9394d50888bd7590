/*
 * Writes the chosen delivery status, including null, into shared state so composables reading it
 * recompose.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.DeliveryStatus

class StatusSelectionHandler(
    private val selectedStatus: MutableState<DeliveryStatus?>
) : (DeliveryStatus?) -> Unit {

    override fun invoke(status: DeliveryStatus?) {
        selectedStatus.value = status
    }
}
