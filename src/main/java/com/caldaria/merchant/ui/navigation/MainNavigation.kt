/*
 * Builds the signed-in shell of the merchant app: it waits until the user's role is known, then
 * shows either a driver-only navigation graph or the merchant Scaffold with a bottom bar and the
 * main graph. The role comes from the auth repository's userRole flow, from loadUserRole as a
 * fallback, or from a two-second timeout that defaults to non-delivery. Several LaunchedEffects
 * share local state with the UI: one routes a pending coupon to the subscription screen, one loads
 * an owner-only subscription reminder, and one builds a product expiry reminder from expiry
 * inventory batches. At most one reminder dialog is drawn over the Scaffold, and the product one
 * wins.
 */
package com.caldaria.merchant.ui.navigation

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.SubscriptionRepositoryEntryPoint
import com.caldaria.merchant.ui.components.ProductExpiryReminderData
import com.caldaria.merchant.ui.components.ProductExpiryReminderDialog
import com.caldaria.merchant.ui.components.SubscriptionExpiryReminderDialog
import com.caldaria.merchant.ui.state.rememberExpiryInventoryState
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.ui.utils.rememberFoldableLayoutInfo
import com.caldaria.merchant.utils.BatchExpiry
import com.caldaria.merchant.utils.ProductExpiryReminderPolicy
import com.caldaria.merchant.utils.SubscriptionExpiryReminderPolicy
import com.caldaria.merchant.utils.appString

@Composable
fun MainNavigation(onLogout: () -> Unit) {
    val colors = AppTheme.colors
    val isDark = LocalIsDarkTheme.current
    val isNarrowPhone = LayoutUtils.isNarrowPhone()
    val foldableInfo = rememberFoldableLayoutInfo()
    val context = LocalContext.current

    val navController = rememberNavController()

    val coroutineScope = rememberCoroutineScope()

    // Recomputed on every back stack change; the route is null until a NavHost has set its graph
    // and first destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Get AuthRepository from Hilt EntryPoint
    val authRepository = remember {
        // remember has no keys, so each Hilt entry point lookup happens once for as long as this
        // composable stays in the composition.
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            AuthRepositoryEntryPoint::class.java
        ).authRepository()
    }
    val subscriptionRepository = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            SubscriptionRepositoryEntryPoint::class.java
        ).subscriptionRepository()
    }

    // Check if user is delivery role
    // Use userRole from auth repository
    val userRole by authRepository.userRole.collectAsState()
    // These are kept as State objects rather than plain delegates, so loadUserRole can be handed
    // the holders themselves and write to them from the IO dispatcher.
    val isDeliveryRoleState = remember { mutableStateOf(false) }
    var isDeliveryRole by isDeliveryRoleState
    val roleCheckedState = remember { mutableStateOf(false) }
    var roleChecked by roleCheckedState

    // Navigate to the subscription screen when a Vivo coupon is pending, once the merchant's
    // NavHost (the one with that route) is built: it sits in the Scaffold's content, composed
    // after this effect starts, so wait for its first destination
    val pendingVivoCoupon by VivoCouponIntent.pending.collectAsState()
    // Keyed on all three values, so the effect re-runs once the role resolves. Clearing the
    // pending flag after navigating stops later restarts from navigating again.
    LaunchedEffect(pendingVivoCoupon, roleChecked, isDeliveryRole) {
        if (pendingVivoCoupon && roleChecked && !isDeliveryRole) {
            navController.currentBackStackEntryFlow.first()
            navController.navigate("subscription") { launchSingleTop = true }
            VivoCouponIntent.pending.value = false
        }
    }
    // A non-null value means the matching dialog is shown, and setting it back to null closes it.
    var expiryReminderStatus by remember { mutableStateOf<SubscriptionStatusResponse?>(null) }
    var productExpiryReminder by remember { mutableStateOf<ProductExpiryReminderData?>(null) }

    // Re-check role whenever userRole changes
    LaunchedEffect(userRole) {
        Log.d("MainNavigation", "★★★ 角色状态更新: userRole=$userRole")
        // Once a role is set, isDeliveryRole and roleChecked can only be changed again by a later
        // userRole change, through this branch or loadUserRole.
        if (userRole != null) {
            // userRole is available, use it directly
            isDeliveryRole = userRole.equals("DELIVERY", ignoreCase = true)
            Log.i("MainNavigation", "★★★ 最终判断结果: isDeliveryRole=$isDeliveryRole, 原始值=$userRole")
            roleChecked = true
        } else {
            // userRole is null, fall back to the role cached at the last login
            withContext(Dispatchers.IO) {
                loadUserRole(context, isDeliveryRoleState, roleCheckedState)
            }
        }
    }

    // Safety timeout - prevent stuck on role detection
    // If role detection doesn't complete within 2 seconds, default to non-delivery
    LaunchedEffect(Unit) {
        delay(2000L)
        // The timeout only sets roleChecked and leaves isDeliveryRole false. If the role arrives
        // later, the userRole effect can still flip isDeliveryRole, and the screen recomposes into
        // the driver branch.
        if (!roleChecked) {
            Log.w("MainNavigation", "★★★ 角色检测超时（2s），使用默认角色")
            roleChecked = true
        }
    }

    // 订阅到期提醒：仅店主可见；有产品到期提醒弹窗时让出位置。
    LaunchedEffect(userRole) {
        // Any earlier reminder is cleared whenever the role changes. String?.equals returns false
        // for a null role, so a missing role exits here just like any non-owner role.
        expiryReminderStatus = null
        if (!userRole.equals("OWNER", ignoreCase = true)) return@LaunchedEffect
        delay(1_400L)
        // The product reminder waits only 700 ms against this 1400 ms, so once it is set, this
        // subscription reminder is skipped.
        if (productExpiryReminder != null) return@LaunchedEffect

        val shopId = authRepository.getCurrentShopId() ?: return@LaunchedEffect
        // A failed status request becomes null through getOrNull, so errors skip the reminder
        // silently.
        val status = subscriptionRepository.getSubscriptionStatus(shopId, null).getOrNull() ?: return@LaunchedEffect
        if (SubscriptionExpiryReminderPolicy.shouldShow(context, shopId, status)) {
            // The reminder is marked shown before it becomes visible, which is why the dismiss
            // handler below only clears state.
            SubscriptionExpiryReminderPolicy.markShown(context, shopId)
            expiryReminderStatus = status
        }
    }

    val expiryInventoryState = rememberExpiryInventoryState()

    // The effect is keyed on the inventory state object too, so it restarts when a different
    // object is returned. Each restart first clears any shown product reminder.
    LaunchedEffect(roleChecked, isDeliveryRole, expiryInventoryState) {
        productExpiryReminder = null
        val scope = expiryInventoryState.scope
        if (!roleChecked || isDeliveryRole || !scope.valid || expiryInventoryState.batches.isEmpty()) return@LaunchedEffect

        delay(700L)
        // The policy decision is keyed by user, shop and the inventory state's today value. Both
        // ids are non-null here because the valid check above passed.
        if (ProductExpiryReminderPolicy.shouldShow(
                context = context,
                userId = scope.userId!!,
                shopId = scope.shopId!!,
                today = expiryInventoryState.today
            )
        ) {
            val batches = expiryInventoryState.batches
            // Batches with a negative day count are expired. All the rest, including batches due
            // today (day count 0), count as expiring.
            val expired = batches.filter { batch ->
                BatchExpiry.daysUntil(batch.expiryDate, expiryInventoryState.today)!! < 0L
            }
            val expiring = batches - expired.toSet()
            val expiredCount = expired.map { it.productId }.toSet().size
            // Counts are per distinct product, and a product with any expired batch counts only as
            // expired. For example, with product A having one expired and one expiring batch and
            // product B one expiring batch, expiredCount is 1 ({A}) and expiringCount is {A,B}
            // minus {A}, which is 1.
            val expiringCount = expiring.map { it.productId }.toSet().minus(expired.map { it.productId }.toSet()).size
            // Takes the first three distinct products in batch order and drops blank names after
            // deduplicating, so fewer than three names can be returned.
            val productNames = batches
                .distinctBy { it.productId }
                .map { it.productName }
                .filter { it.isNotBlank() }
                .take(3)
            productExpiryReminder = ProductExpiryReminderData(
                expiredProductCount = expiredCount,
                expiringProductCount = expiringCount,
                productNames = productNames
            )
        }
    }

    // Returning early leaves the rest of the function uncomposed, and it is reached on the
    // recomposition after roleChecked turns true.
    if (!roleChecked) {
        // Show loading while checking role
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(color = colors.secondary)
                Spacer(modifier = Modifier.height(16.dp))
                Text(appString(R.string.auto_l10n_30350f719a56), color = colors.textSecondary)
            }
        }
        return
    }

    // If delivery role, show driver tasks content without bottom nav
    if (isDeliveryRole) {
        // The driver graph reuses the same NavController. It has no bottom bar, and only two
        // routes: the task list and a logout landing.
        NavHost(
            navController = navController,
            startDestination = "driver_tasks"
        ) {
            composable("driver_tasks") {
                // DriverTaskNavContent returns a composable lambda, which is invoked here with the
                // destination scope and the back stack entry.
                DriverTaskNavContent(navController)(this, it)
            }
            // The driver's logout lands here; the root navigation takes over with onLogout.
            composable("login") {
                // Keyed on Unit, so onLogout runs once each time this destination enters the
                // composition.
                LaunchedEffect(Unit) { onLogout() }
            }
        }
        return
    }

    // Regular merchant navigation
    val items = listOf(
        Screen.Home,
        Screen.Orders,
        Screen.Products,
        Screen.Customers,
        Screen.Settings
    )

    // This holds the selected tab index, with 0 meaning Home. It is local UI state set through
    // onSelectedItemChange, not derived from currentRoute.
    var selectedItem by remember { mutableStateOf(0) }

    val hideBottomBarRoutes = listOf(
        "inventory",
        "product_detail",
        "receipt_order",
        "notepad",
        "agri_services",
        "agri_service_detail"
    )
    val productDetailRoutePrefix = "product_detail/"
    // Matching is by prefix, so a route such as product_detail/42 or any route that starts with
    // inventory hides the bar. A null route becomes an empty string, which matches nothing, so the
    // bar is shown.
    val shouldShowBottomBar =
        (currentRoute ?: "").let { route ->
            hideBottomBarRoutes.none { route.startsWith(it) } &&
            !route.startsWith(productDetailRoutePrefix)
        }

    Scaffold(
        bottomBar = {
            if (shouldShowBottomBar) {
                NavigationBar(
                    containerColor = colors.navBarBackground,
                    contentColor = colors.navBarText,
                    tonalElevation = 0.dp
                ) {
                    NavigationBarContent(
                        items = items,
                        foldableInfo = foldableInfo,
                        colors = colors,
                        selectedItem = selectedItem,
                        onSelectedItemChange = { selectedItem = it },
                        navController = navController,
                        onNavigate = { coroutineScope.mainNavigationSyncDataOnNavigate() },
                        isNarrowPhone = isNarrowPhone
                    )
                }
            }
        },
        containerColor = colors.gradientEnd
    ) { paddingValues ->
        val mainTabRoutes = remember { items.map { it.route }.toSet() }
        // Enter and exit transitions get the set of main tab routes, while the pop transitions do
        // not.
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(paddingValues),
            enterTransition = { navEnterTransition(mainTabRoutes) },
            exitTransition = { navExitTransition(mainTabRoutes) },
            popEnterTransition = { navPopEnterTransition() },
            popExitTransition = { navPopExitTransition() }
        ) {
            mainNavGraph(navController)
        }
    }

    // Both dialogs are composed after the Scaffold, so they draw over it. The product dialog call
    // returns Unit, so the elvis branch runs only when no product reminder is pending.
    productExpiryReminder?.let { reminder ->
        ProductExpiryReminderDialog(
            data = reminder,
            onRemindLater = {
                val scope = expiryInventoryState.scope
                if (scope.valid) {
                    // Both buttons record the reminder as shown only if the scope is still valid,
                    // then close the dialog. View inventory also opens product_expiry.
                    ProductExpiryReminderPolicy.markShown(
                        context = context,
                        userId = scope.userId!!,
                        shopId = scope.shopId!!,
                        today = expiryInventoryState.today
                    )
                }
                productExpiryReminder = null
            },
            onViewInventory = {
                val scope = expiryInventoryState.scope
                if (scope.valid) {
                    ProductExpiryReminderPolicy.markShown(
                        context = context,
                        userId = scope.userId!!,
                        shopId = scope.shopId!!,
                        today = expiryInventoryState.today
                    )
                }
                productExpiryReminder = null
                navController.navigate("product_expiry") { launchSingleTop = true }
            }
        )
    } ?: expiryReminderStatus?.let { status ->
        SubscriptionExpiryReminderDialog(
            status = status,
            onDismiss = {
                expiryReminderStatus = null
            },
            onSubscribe = {
                expiryReminderStatus = null
                navController.navigate("subscription") { launchSingleTop = true }
            }
        )
    }
}
