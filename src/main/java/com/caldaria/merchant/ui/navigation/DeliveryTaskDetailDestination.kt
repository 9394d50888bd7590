/*
 * Shows the delivery task detail screen for the task id carried in the route's arguments.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.screens.task.DeliveryTaskDetailScreen

/** 配送任务详情页 */
@Composable
internal fun DeliveryTaskDetailDestination(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Missing arguments or an absent "taskId" key fall back to an empty string rather than null.
    val taskId = backStackEntry.arguments?.getString("taskId") ?: ""
    DeliveryTaskDetailScreen(
        taskId = taskId,
        navController = navController
    )
}
