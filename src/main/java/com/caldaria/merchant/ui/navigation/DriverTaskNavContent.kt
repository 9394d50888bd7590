/*
 * Adapts the driver task screen to a composable destination body: invoke takes the animation scope
 * and back stack entry that a route supplies, but passes only the stored controller to
 * DriverTaskScreen.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.task.DriverTaskScreen

internal class DriverTaskNavContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DriverTaskScreen(navController)
    }
}
