/*
 * Hides the product operation log by clearing its show flag, and resets nothing else.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 商品操作日志弹窗关闭的收口方法。
 */
internal class ProductListLogDismissAction(
    private val showProductOperationLog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showProductOperationLog.value = false
    }
}
