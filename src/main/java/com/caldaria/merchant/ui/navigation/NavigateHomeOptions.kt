/*
 * Navigation options that clear the back stack through the start destination itself, then add the
 * target once, leaving it as the only entry.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class NavigateHomeOptions(
    private val navController: NavHostController,
) : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo(navController.graph.startDestinationId, PopUpToInclusive)
        navigate.launchSingleTop = true
    }
}
