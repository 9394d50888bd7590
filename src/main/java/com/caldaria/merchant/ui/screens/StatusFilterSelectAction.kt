/*
 * Binds a fixed, possibly null status to a selection callback as a no-argument action.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.DeliveryStatus

private class StatusFilterSelectAction(
    private val onStatusSelected: (DeliveryStatus?) -> Unit,
    private val status: DeliveryStatus?
) : () -> Unit {
    override fun invoke() = onStatusSelected(status)
}
