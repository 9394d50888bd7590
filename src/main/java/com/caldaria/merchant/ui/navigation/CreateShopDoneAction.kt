/*
 * Invoking it opens the "main" route after popUpTo(0) inclusive, so back cannot return to shop
 * creation.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/** 店铺创建完成进入主页，清空返回栈 */
class CreateShopDoneAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("main") {
            popUpTo(0) { inclusive = true }
        }
    }
}
