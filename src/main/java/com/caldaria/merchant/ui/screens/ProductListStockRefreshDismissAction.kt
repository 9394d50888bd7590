/*
 * Closes the stock dialog and clears its product, then calls refreshData with the loading flag and
 * the product list state. Both dismiss steps finish before the refresh call begins.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

/**
 * 库存操作弹窗关闭并刷新商品列表。
 */
internal class ProductListStockRefreshDismissAction(
    private val showStockOperationDialog: MutableState<Boolean>,
    private val selectedStockProduct: MutableState<Product?>,
    private val isLoading: MutableState<Boolean>,
    private val products: MutableState<List<Product>>
) : () -> Unit {
    override fun invoke() {
        showStockOperationDialog.value = false
        selectedStockProduct.value = null
        refreshData(isLoading, products)
    }
}
