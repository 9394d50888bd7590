/*
 * Maps the help center route to its screen, passing the navigation controller and reading no route
 * arguments.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.settings.HelpScreen

/** 帮助中心页 */
@Composable
internal fun HelpDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    HelpScreen(navController = navController)
}
