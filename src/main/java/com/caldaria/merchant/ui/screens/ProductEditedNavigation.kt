/*
 * Edit callback for the stock alert tab: it logs the id, opens product_edit/<id> and increments
 * the shared counter.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** 库存预警选项卡中编辑商品 — 跳转 edit 页并递增 refreshTrigger */
private class ProductEditedNavigation(
    private val controller: NavController?,
    private val refreshTrigger: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(productId: String) {
        System.out.println("StockAlertScreen: 库存预警选项卡 - 编辑商品ID: " + productId)
        // A null controller means no navigation, but the counter still goes up below.
        controller?.navigate("product_edit/$productId")
        refreshTrigger.value += 1
    }
}
