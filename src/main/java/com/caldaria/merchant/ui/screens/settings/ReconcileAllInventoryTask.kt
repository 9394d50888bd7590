/*
 * Wraps historical order inventory reconciliation, called with true, as a suspend lambda that
 * returns its Int result.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.model.OrderRepository

internal class ReconcileAllInventoryTask : suspend () -> Int {
    override suspend fun invoke(): Int {
        return OrderRepository.reconcileHistoricalOrderInventory(true)
    }
}
