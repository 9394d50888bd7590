package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.ui.LoginScreenV3

@Composable
fun RootNavigation(authRepository: AuthRepository) {
    val navController = rememberNavController()
    val authState by authRepository.authState.collectAsState()

    NavHost(
        navController = navController,
        startDestination = if (authState is AuthState.Authenticated) "main" else "login"
    ) {
        composable("login") {
            LoginScreenV3(
                onLoginSuccess = {
                    navController.navigate("main") {
                        // Removes login, so Back from main leaves the app instead of showing
                        // login.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onRegisterClick = {
                    navController.navigate("register_type")
                },
                onNavigateToShopSetup = {
                    navController.navigate("shop_setup") {
                        // Login stays under shop_setup, so Back from setup returns to it.
                        popUpTo("login") { inclusive = false }
                    }
                }
            )
        }

        composable("register") {
            registerContent(navController)
        }

        composable("register_type") {
            registerTypeContent(authRepository, navController)
        }

        composable("owner_register") {
            ownerRegisterContent(navController)
        }

        composable("staff_register") {
            staffRegisterContent(navController)
        }

        // The optional shopName query argument must be nullable, so this route also matches when
        // no name is passed.
        composable(
            route = "pending_approval?shopName={shopName}",
            arguments = listOf(
                navArgument("shopName") {
                    type = NavType.StringType
                    nullable = true
                }
            )
        ) {
            pendingApprovalWithShopNameContent(navController)
        }

        composable("pending_approval") {
            pendingApprovalContent(navController)
        }

        composable("shop_setup") {
            shopSetupContent(navController)
        }

        composable("create_shop") {
            createShopContent(
                onBack = {
                    navController.popBackStack()
                },
                onShopCreated = {
                    navController.navigate("main") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        composable("main") {
            MainNavigation(
                onLogout = {
                    // 导航由 LaunchedEffect 自动处理
                }
            )
        }
    }

    // Reruns on every authState change. Logging out always wipes the whole back stack to login.
    // Logging in only jumps to main when the helper allows the current route, so registration and
    // setup screens are not cut short.
    LaunchedEffect(authState) {
        when (val state = authState) {
            is AuthState.NotAuthenticated -> {
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
            is AuthState.Authenticated -> {
                if (shouldAutoNavigateToMainAfterAuthentication(navController.currentDestination?.route)) {
                    navController.navigate("main") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
            else -> {
                // 其他状态不处理
            }
        }
    }
}
