/*
 * Callback that opens the stock operation dialog for a chosen product by passing the shared dialog
 * state to openStockOperation.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

private class ProductSelectedForStockAction(
    private val selectedStockProduct: MutableState<Product?>,
    private val stockDialogInbound: MutableState<Boolean>,
    private val showStockOperationDialog: MutableState<Boolean>
) : Function1<Product, Unit> {
    override fun invoke(product: Product) {
        // Inbound is fixed to false, so this action never opens the dialog for inbound stock.
        openStockOperation(
            selectedStockProduct = selectedStockProduct,
            stockDialogInbound = stockDialogInbound,
            showStockOperationDialog = showStockOperationDialog,
            product = product,
            inbound = false
        )
    }
}
