/*
 * Callback navigating to the Screen.Orders route plus a "?status=PENDING" query; a null controller
 * makes it a no-op.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController
import com.caldaria.merchant.ui.navigation.Screen

internal class PendingOrdersNavigationAction(private val navController: NavController?) : () -> Unit {
    override fun invoke() {
        navController?.navigate(Screen.Orders.route + "?status=PENDING")
    }
}
