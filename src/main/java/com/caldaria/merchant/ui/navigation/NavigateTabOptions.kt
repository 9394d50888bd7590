/*
 * Tab-switch navigation options: entries above the start destination are popped with their state
 * saved, and returning to a tab restores what was saved for it.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

internal class NavigateTabOptions(
    private val navController: NavHostController,
) : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo(
            navController.graph.startDestinationId,
            PopUpToSaveState,
        )
        navigate.launchSingleTop = true
        navigate.restoreState = true
    }
}
