/*
 * Maps the feedback route to the feedback screen, which takes only the navigation controller and
 * reads no route arguments.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.settings.FeedbackScreen

/** 问题反馈页 */
@Composable
internal fun FeedbackDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    FeedbackScreen(navController = navController)
}
