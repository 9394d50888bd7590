/*
 * Shows the shop setup screen as a navigation destination and wires its callbacks to the
 * controller: going back pops the stack, and both forward callbacks reach "main" with the whole
 * back stack cleared.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.ui.ShopSetupScreen

// Body of the "shop setup" destination inside RootNavigation's NavHost.
@Composable
internal fun AnimatedContentScope.ShopSetupRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // The callbacks are passed by position, so their order must match the screen's parameters; the
    // second ignores its argument, and the last two both leave "main" as the only entry.
    ShopSetupScreen(
        { navController.popBackStack() },
        { _ -> },
        { navController.navigate("main", ShopSetupNavOptions) },
        { navController.navigate("main") { popUpTo(0) { inclusive = true } } },
    )
}
