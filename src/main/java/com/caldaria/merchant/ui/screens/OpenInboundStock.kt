/*
 * Opens the stock dialog in inbound mode with no product preselected, by writing shared state
 * flags.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Product

internal class OpenInboundStock(
    private val isInbound: MutableState<Boolean>,
    private val prefilledStockProduct: MutableState<Product?>,
    private val showStockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInbound.value = true
        // Clearing the prefill drops any product left by an earlier per-product action.
        prefilledStockProduct.value = null
        showStockDialog.value = true
    }
}
