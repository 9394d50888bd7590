/*
 * Callback that stores the chosen status in the shared state, storing null as it is.
 */
package com.caldaria.merchant.ui.screens

internal class OrderStatusSelectAction(private val selectedStatus: androidx.compose.runtime.MutableState<com.caldaria.merchant.data.model.OrderStatus?>) : (com.caldaria.merchant.data.model.OrderStatus?) -> Unit {
    override fun invoke(status: com.caldaria.merchant.data.model.OrderStatus?) {
        selectedStatus.value = status
    }
}
