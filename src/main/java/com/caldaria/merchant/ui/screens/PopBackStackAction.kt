/*
 * Pops the top destination off the navigation back stack, for use as a back callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

/**
 * Lambda类：处理弹出回退函数。
 */
class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
