/*
 * Edit callback that logs the id, opens that product's edit route and increments a shared counter.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** 编辑商品回调 — 跳转 edit 页并递增 refreshTrigger */
private class ProductEditNavigation(
    private val controller: NavController?,
    private val refreshTrigger: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(productId: String) {
        System.out.println("StockAlertScreen: 编辑商品，ID: " + productId)
        // The id is put into the route as given; for example, id 42 gives product_edit/42.
        controller?.navigate("product_edit/$productId")
        // This runs right after navigate returns, and also when the controller is null.
        refreshTrigger.value += 1
    }
}
