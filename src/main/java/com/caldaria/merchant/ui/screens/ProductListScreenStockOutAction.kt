/*
 * Binds one product to the three stock-dialog states. Calling it passes them to openStockOperation
 * with the inbound argument set to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

internal class ProductListScreenStockOutAction(
    private val product: Product,
    private val selectedStockProduct: MutableState<Product?>,
    private val stockDialogInbound: MutableState<Boolean>,
    private val showStockOperationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = openStockOperation(selectedStockProduct, stockDialogInbound, showStockOperationDialog, product, false)
}
