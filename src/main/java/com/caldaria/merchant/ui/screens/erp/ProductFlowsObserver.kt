/*
 * Each call replaces the state's list with a fresh load for productId on the caller's thread, so
 * readers of that state recompose.
 */
package com.caldaria.merchant.ui.screens.erp

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.erp.DepotItemStockFlow

/** 库存变化时重新加载该商品的流水 */
internal class ProductFlowsObserver(
    private val flows: MutableState<List<DepotItemStockFlow>>,
    private val productId: String
) : () -> Unit {
    override fun invoke() {
        flows.value = loadProductFlows(productId)
    }
}
