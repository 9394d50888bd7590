/*
 * Create-product callback that logs, navigates to the product_create route, then increments a
 * shared counter.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** 新建商品 — 跳转到 product_create 并递增 refreshTrigger */
private class CreateProductNavigation(
    private val controller: NavController?,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        System.out.println("StockAlertScreen: Navigating to product create")
        // A null controller skips navigation, but the counter below still increments.
        controller?.navigate("product_create")
        refreshTrigger.value += 1
    }
}
