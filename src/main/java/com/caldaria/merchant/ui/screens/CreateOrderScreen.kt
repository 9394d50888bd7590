/*
 * Shows CreateOrderDialog full-screen and routes its close and finish events. With a
 * NavController, dismissing pops the back stack and a created order goes to the Orders route.
 * Without one, both events call the caller's callbacks. The customer id is passed through as the
 * dialog's preselection.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.caldaria.merchant.ui.components.CreateOrderDialog
import com.caldaria.merchant.ui.navigation.Screen

/**
 * 新建订单页面
 */
@Composable
fun CreateOrderScreen(
    onDismiss: () -> Unit = {},
    onOrderCreated: () -> Unit = {},
    navController: NavController? = null,
    customerId: String? = null
) {
    Box(modifier = Modifier.fillMaxSize()) {
        CreateOrderDialog(
            onDismiss = {
                navController?.popBackStack() ?: onDismiss()
            },
            onOrderCreated = {
                // 如果有NavController，导航到Orders界面
                if (navController != null) {
                    navController.navigate(Screen.Orders.route) {
                        // Pops everything above the graph's start destination and saves its state,
                        // so Orders sits on the start screen rather than above this form.
                        popUpTo(navController.graph.startDestinationId) {
                            saveState = true
                        }
                        // Single-top keeps a second Orders copy off the stack, and restoreState
                        // brings back any state saved for it earlier.
                        launchSingleTop = true
                        restoreState = true
                    }
                } else {
                    onOrderCreated()
                }
            },
            preSelectedCustomerId = customerId,
            navController = navController
        )
    }
}
