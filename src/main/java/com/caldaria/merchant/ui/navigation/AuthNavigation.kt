/*
 * Routes the app between sign-in, registration, pending-approval, shop-setup and main screens,
 * driven both by screen callbacks and by the repository's auth state. The auth state decides the
 * NavHost's start destination, and a LaunchedEffect re-runs on each change of that state. On that
 * re-run it clears the whole back stack for sign-out, or opens main for a new session. Screens in
 * the sign-in flow navigate on their own, so the effect skips them using the route set at the
 * bottom.
 */
package com.caldaria.merchant.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.ui.LoginScreenV3
import com.caldaria.merchant.auth.ui.PendingApprovalScreen
import com.caldaria.merchant.auth.ui.StaffRegisterScreen

@Composable
fun RootNavigation(authRepository: AuthRepository) {
    val navController = rememberNavController()
    // Each new auth state recomposes this function, which re-checks the start destination and
    // restarts the LaunchedEffect.
    val authState by authRepository.authState.collectAsState()

    // Chosen again only on signing out: a start destination changed the moment the state turns
    // Authenticated would rebuild the graph and drop the back stack (and the registration
    // screens' work); signing in moves on through the screens and the LaunchedEffect below.
    val signedOut = authState is AuthState.NotAuthenticated
    // Example: opening the app already Authenticated starts at "main"; any other state starts at
    // "login".
    var startDestination by remember { mutableStateOf(if (authState is AuthState.Authenticated) "main" else "login") }
    if (signedOut) startDestination = "login"
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            LoginScreenV3(
                onLoginSuccess = {
                    navController.navigate("main") {
                        // Removing login itself means back from main leaves the app instead of
                        // returning to the login form.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onRegisterClick = {
                    navController.navigate("register_type")
                },
                onNavigateToShopSetup = {
                    navController.navigate("shop_setup") {
                        // Non-inclusive keeps login under shop_setup, so back from shop setup
                        // lands on login.
                        popUpTo("login") { inclusive = false }
                    }
                }
            )
        }

        composable("register") {
            RegisterRoute(navController)(it)
        }

        composable("register_type") {
            RegisterTypeRoute(authRepository, navController)(it)
        }

        composable("owner_register") {
            OwnerRegisterRoute(navController)(it)
        }

        composable("staff_register") {
            StaffRegisterScreen(
                onBack = PopBackAction(navController),
                onNavigateToPendingApproval = { shopName ->
                    navController.navigate(
                        if (shopName.isNullOrBlank()) "pending_approval" else "pending_approval?shopName=${Uri.encode(shopName)}"
                    ) {
                        // Back from pending returns to login, not to the filled-in form.
                        popUpTo("login") { inclusive = false }
                    }
                }
            )
        }

        // Example: shopName "A&B" navigates as "pending_approval?shopName=A%26B". Navigation
        // decodes it back to "A&B" for getString.
        composable(
            route = "pending_approval?shopName={shopName}",
            arguments = listOf(
                navArgument("shopName") {
                    type = NavType.StringType
                    // The query argument must be nullable so the screen gets null when it is
                    // absent.
                    nullable = true
                }
            )
        ) { backStackEntry ->
            PendingApprovalScreen(
                shopName = backStackEntry.arguments?.getString("shopName"),
                onBackToLogin = PendingBack(navController),
                onApproved = NavigateToMain(navController)
            )
        }

        // Blank or null shop names navigate to this bare route rather than the query form.
        composable("pending_approval") {
            PendingApprovalScreen(
                onBackToLogin = PendingBack(navController),
                onApproved = NavigateToMain(navController)
            )
        }

        composable("shop_setup") {
            ShopSetupRoute(navController, it)
        }

        composable("create_shop") {
            CreateShopRoute(navController)(it)
        }

        composable("main") {
            MainNavigation(
                onLogout = {
                    // 导航由 LaunchedEffect 自动处理
                }
            )
        }
    }

    LaunchedEffect(authState) {
        when (val state = authState) {
            is AuthState.NotAuthenticated -> {
                navController.navigate("login") {
                    // Popping to 0 inclusive empties the entire back stack, so nothing from the
                    // signed-in session stays reachable after sign-out.
                    popUpTo(0) { inclusive = true }
                }
            }
            is AuthState.Authenticated -> {
                // Example: a profile update while on "main" re-emits Authenticated, and the route
                // is in the set, so nothing happens. A null route (nothing shown yet) navigates to
                // main.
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

/**
 * The sign-in flow's own screens move on by themselves once signed in (login to main or shop
 * setup, registration to main or pending approval), and main is already there (a profile update
 * re-emits Authenticated); only elsewhere does a new session open main.
 */
internal fun shouldAutoNavigateToMainAfterAuthentication(route: String?): Boolean =
    route == null || route !in ROUTES_THAT_NAVIGATE_THEMSELVES

/**
 * These strings are route patterns, not filled-in routes: currentDestination.route reports
 * "pending_approval?shopName={shopName}" even when a shop name was passed. Any new auth-flow route
 * must be added here, or a new session would open main over it.
 */
private val ROUTES_THAT_NAVIGATE_THEMSELVES = setOf(
    "login", "register", "register_type", "owner_register", "staff_register",
    "pending_approval", "pending_approval?shopName={shopName}", "shop_setup", "create_shop", "main"
)
