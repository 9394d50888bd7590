/*
 * Callback navigating to the Screen.Orders route; with a null controller, invoking it does
 * nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController
import com.caldaria.merchant.ui.navigation.Screen

internal class OrdersNavigationAction(private val navController: NavController?) : () -> Unit {
    override fun invoke() {
        navController?.navigate(Screen.Orders.route)
    }
}
