/*
 * Invoking it pops the current destination off the given controller's back stack.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController

/** 创建店铺页返回上一页 */
class CreateShopBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
