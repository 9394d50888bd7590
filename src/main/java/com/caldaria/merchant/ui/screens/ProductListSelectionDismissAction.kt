/*
 * Hides the product selection dialog. pendingProductOutputAction is left unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 商品选择弹窗关闭的收口方法。
 */
internal class ProductListSelectionDismissAction(
    private val showProductSelectionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProductSelectionDialog.value = false
    }
}
