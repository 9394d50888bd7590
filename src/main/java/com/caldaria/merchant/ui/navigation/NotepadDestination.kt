/*
 * Maps the notepad route to its screen, giving it the navigation controller; no route arguments
 * are read.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.settings.NotepadScreen

/** 功能记事本页 */
@Composable
internal fun NotepadDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    NotepadScreen(navController = navController)
}
