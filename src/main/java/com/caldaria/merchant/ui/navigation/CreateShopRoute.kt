/*
 * Composable route entry for the create-shop screen: each composition builds back and done actions
 * around the shared nav controller and hands them to the screen.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.ui.CreateShopScreen

/**
 * 创建店铺页面
 */
class CreateShopRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry is never read; the screen receives only the two action objects.
        CreateShopScreen(
            onBack = CreateShopBackAction(navController),
            onDone = CreateShopDoneAction(navController)
        )
    }
}
