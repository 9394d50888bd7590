/*
 * Maps the customer contact list route to its screen, passing the navigation controller and
 * reading no route arguments.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.CustomerListScreen

/** 客户联系录列表页 */
@Composable
internal fun CustomerListDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    CustomerListScreen(navController = navController)
}
