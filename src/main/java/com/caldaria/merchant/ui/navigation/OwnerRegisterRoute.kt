/*
 * Composable route entry for owner registration: it wires a one-step back action and a success
 * action that goes to main and clears the stack through login.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.ui.OwnerRegisterScreen

/**
 * 老板注册流
 */
class OwnerRegisterRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry argument is unused; fresh action objects are created on each
        // recomposition.
        OwnerRegisterScreen(
            onBack = OwnerRegisterBack(navController),
            onNavigateToMain = NavigateToOwnerMain(navController)
        )
    }
}
