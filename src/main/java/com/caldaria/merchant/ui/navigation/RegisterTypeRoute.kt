/*
 * Composable route entry for the registration type choice: it hands the screen three actions built
 * from the shared nav controller and auth repository, one for back and one for each registration
 * flow.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.ui.RegisterTypeScreen

/**
 * 注册类型选择页
 *
 * - 老板：跳转 owner_register
 * - 员工：跳转 staff_register
 */
class RegisterTypeRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(backStackEntry: NavBackStackEntry) {
        // Only the back action clears the pending WeChat info; the owner and staff choices
        // navigate forward and leave it in place.
        RegisterTypeScreen(
            onBack = ClearWeChatAndPop(authRepository, navController),
            onNavigateOwnerRegister = NavigateOwnerRegister(navController),
            onNavigateStaffRegister = NavigateStaffRegister(navController)
        )
    }
}
