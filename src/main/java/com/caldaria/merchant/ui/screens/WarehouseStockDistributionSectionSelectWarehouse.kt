/*
 * Tap handler that passes a warehouse id to the callback only when that warehouse is enabled.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Warehouse

private class WarehouseStockDistributionSectionSelectWarehouse(
    private val warehouse: Warehouse,
    private val onSelectWarehouse: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Taps on a disabled warehouse are silently ignored.
        if (warehouse.enabled) onSelectWarehouse(warehouse.id)
    }
}
