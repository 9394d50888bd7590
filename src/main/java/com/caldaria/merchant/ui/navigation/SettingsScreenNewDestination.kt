/*
 * Maps the settings route to the settings screen, passing the navigation controller and reading no
 * route arguments.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.settings.SettingsScreenNew

/** 设置页 */
@Composable
internal fun SettingsScreenNewDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    SettingsScreenNew(navController = navController)
}
