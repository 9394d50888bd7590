/*
 * Composable route entry for the register screen, pairing a success action that opens main and
 * drops login with a plain one-step back action.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.ui.RegisterScreenV2

/**
 * 注册页面
 */
class RegisterRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry is not read; both callbacks share the same nav controller.
        RegisterScreenV2(
            onNavigateToMain = NavigateToMain(navController),
            onBack = PopBackAction(navController)
        )
    }
}
