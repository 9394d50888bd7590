/*
 * Opens the stock dialog in outbound mode, prefilled with the product this handler was built for.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Product

internal class OpenProductOutbound(
    private val product: Product,
    private val isInbound: MutableState<Boolean>,
    private val prefilledStockProduct: MutableState<Product?>,
    private val showStockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInbound.value = false
        // Unlike the general outbound action, this keeps the chosen product so the dialog starts
        // with it.
        prefilledStockProduct.value = product
        showStockDialog.value = true
    }
}
