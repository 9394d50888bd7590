/*
 * Handles a bottom-tab tap by recording the tapped index, calling the sync extension on the given
 * scope, then navigating with options picked by route.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class TabClickAction(
    private val isSelected: Boolean,
    private val index: Int,
    private val item: Screen,
    private val navController: NavHostController,
    private val selectedItem: MutableState<Int>,
    private val syncScope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        // Tapping the tab already shown does nothing, so neither sync nor navigation repeats.
        if (isSelected) return
        // Set first, so the new index is in place before the sync and navigate calls run.
        selectedItem.value = index
        syncScope.mainNavigationSyncDataOnNavigate()
        // Home clears the back stack; other tabs save and restore their state.
        if (item.route == Screen.Home.route) {
            navController.navigate(
                route = item.route,
                builder = NavigateHomeOptions(navController),
            )
        } else {
            navController.navigate(
                route = item.route,
                builder = NavigateTabOptions(navController),
            )
        }
    }
}
