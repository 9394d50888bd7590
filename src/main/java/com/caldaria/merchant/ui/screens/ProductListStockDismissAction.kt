/*
 * Closes the stock operation dialog and clears the chosen product, so the next opening starts with
 * no leftover product.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

/**
 * 库存操作弹窗关闭的收口方法。
 */
internal class ProductListStockDismissAction(
    private val showStockOperationDialog: MutableState<Boolean>,
    private val selectedStockProduct: MutableState<Product?>
) : () -> Unit {
    override fun invoke() {
        showStockOperationDialog.value = false
        selectedStockProduct.value = null
    }
}
