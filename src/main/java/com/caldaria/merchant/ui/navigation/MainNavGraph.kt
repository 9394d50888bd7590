/*
 * Registers the destinations of the merchant app's main navigation graph on a NavGraphBuilder,
 * binding each route pattern to the composable screen it shows. The mainNavGraph extension wraps
 * the shared NavHostController in a MainNavGraph and applies it to the builder, so both entry
 * points register the same routes. Every destination lambda captures that one controller: back
 * actions call popBackStack and forward actions navigate by route string. Path and query arguments
 * are read from the back stack entry's bundle as strings, with absent values becoming null or
 * empty strings, and the delivery batch detail screen takes its shop id from MerchantApplication
 * rather than from the route.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.ui.screens.AgriServiceDetailScreen
import com.caldaria.merchant.ui.screens.AgriServicesCustomerScreen
import com.caldaria.merchant.ui.screens.AgriServicesScreen
import com.caldaria.merchant.ui.screens.CreateOrderScreen
import com.caldaria.merchant.ui.screens.CustomerDetailScreen
import com.caldaria.merchant.ui.screens.CustomersScreen
import com.caldaria.merchant.ui.screens.DeliveryDetailScreen
import com.caldaria.merchant.ui.screens.EditOrderScreen
import com.caldaria.merchant.ui.screens.HomeScreen
import com.caldaria.merchant.ui.screens.InventoryScreen
import com.caldaria.merchant.ui.screens.OrderDetailScreen
import com.caldaria.merchant.ui.screens.OrdersScreen
import com.caldaria.merchant.ui.screens.ProductCreateScreen
import com.caldaria.merchant.ui.screens.ProductDetailScreen
import com.caldaria.merchant.ui.screens.ProductEditScreen
import com.caldaria.merchant.ui.screens.ProductExpiryScreen
import com.caldaria.merchant.ui.screens.ProductManagementScreen
import com.caldaria.merchant.ui.screens.ProfitScreen
import com.caldaria.merchant.ui.screens.ReceiptOrderScreen
import com.caldaria.merchant.ui.screens.ReferralCenterScreen
import com.caldaria.merchant.ui.screens.ShopInfoScreen
import com.caldaria.merchant.ui.screens.StaffManagementScreen
import com.caldaria.merchant.ui.screens.StockManagementScreen
import com.caldaria.merchant.ui.screens.StockReportScreen
import com.caldaria.merchant.ui.screens.SubscriptionScreen
import com.caldaria.merchant.ui.screens.UserProfileScreen
import com.caldaria.merchant.ui.screens.delivery.DeliveryBatchDetailScreen
import com.caldaria.merchant.ui.screens.delivery.DeliveryBatchScreen
import com.caldaria.merchant.ui.screens.delivery.DeliveryRecordsScreen
import com.caldaria.merchant.ui.screens.erp.ProductStockFlowScreen
import com.caldaria.merchant.ui.screens.settings.AuditLogScreen
import com.caldaria.merchant.ui.screens.settings.DataManagementScreen
import com.caldaria.merchant.ui.screens.settings.DeviceSessionsScreen
import com.caldaria.merchant.ui.screens.settings.InventoryHealthScreen
import com.caldaria.merchant.ui.screens.settings.PrintSettingsScreen
import com.caldaria.merchant.ui.screens.settings.RecycleBinScreen
import com.caldaria.merchant.ui.screens.settings.SyncDiagnosticsScreen
import com.caldaria.merchant.ui.screens.task.CreateDeliveryTaskScreen
import com.caldaria.merchant.ui.screens.task.DeliveryTasksScreen

/**
 * The routes of the merchant's main NavHost, each joined to its screen with the arguments it
 * carries.
 */
internal fun NavGraphBuilder.mainNavGraph(navController: NavHostController) {
    // Builds a new MainNavGraph on each call and invokes it on this builder at once, so the route
    // list lives only in the class and no instance is kept.
    MainNavGraph(navController)(this)
}

/**
 * Implements (NavGraphBuilder) -> Unit, so an instance can go wherever a graph-building lambda is
 * expected; the controller is its only state and is shared by every destination lambda.
 */
internal class MainNavGraph(
    private val navController: NavHostController
) : (NavGraphBuilder) -> Unit {
    /**
     * Runs once while the graph is built; the lambdas it registers run later, each time their
     * destination is composed.
     */
    override fun invoke(navHost: NavGraphBuilder) {
        // Callers must navigate with route strings that match these, because navigate throws when
        // no destination matches.
        navHost.composable(Screen.Home.route) {
            // The route comes from Screen.Home rather than a literal, so callers that navigate
            // home have to use the same constant.
            HomeScreen(navController)
        }
        // 单一 Orders 目的地，带可选 query 参数 "status"
        navHost.composable(
            "orders?status={status}",
            arguments = listOf(navArgument("status") {
                // A string type hands the screen the query text unchanged: "orders?status=abc"
                // yields "abc".
                type = NavType.StringType
                // Nullable with a null default lets plain "orders" match as well, and OrdersScreen
                // then gets null for initialStatusFilter.
                nullable = true
                defaultValue = null
            })
        ) { entry ->
            OrdersScreen(navController, initialStatusFilter = entry.arguments?.getString("status"))
        }
        // Literal routes without placeholders take no arguments, so a route string with an extra
        // path segment does not match them.
        navHost.composable("receipt_order")     { ReceiptOrderScreen(navController) }
        navHost.composable("product_expiry")    { ProductExpiryScreen(navController) }
        navHost.composable(Screen.StockManagement.route) { StockManagementScreen(navController) }
        navHost.composable(Screen.Customers.route)   { CustomersScreen(navController) }
        // Settings, notepad, customer list, delivery task detail, feedback and help go through
        // Destination helpers that get the back stack entry as well as the controller, unlike the
        // screens called directly.
        navHost.composable(Screen.Settings.route)    { SettingsScreenNewDestination(navController, it) }
        navHost.composable("notepad")           { NotepadDestination(navController, it) }
        // Uses the same optional query pattern as orders: "print_settings" gives section null, and
        // "print_settings?section=x" gives "x".
        navHost.composable(
            "print_settings?section={section}",
            arguments = listOf(navArgument("section") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            })
        ) { entry ->
            PrintSettingsScreen(navController, section = entry.arguments?.getString("section"))
        }

        navHost.composable("recycle_bin") { RecycleBinScreen(navController) }
        navHost.composable("audit_log") { AuditLogScreen(navController) }
        navHost.composable("sync_diagnostics") { SyncDiagnosticsScreen(navController) }
        navHost.composable("device_sessions") { DeviceSessionsScreen(navController) }
        navHost.composable("inventory_health") { InventoryHealthScreen(navController) }
        // The bare "agri_services" route is a separate destination from the one below, which needs
        // a path segment.
        navHost.composable("agri_services") { AgriServicesScreen(navController) }
        // customerId is a required path argument, so "agri_services/C7" gives "C7"; orEmpty only
        // satisfies getString's nullable return, and it yields "" only if the bundle lacks the
        // key.
        navHost.composable(
            "agri_services/{customerId}",
            arguments = listOf(navArgument("customerId") { type = NavType.StringType })
        ) { entry ->
            AgriServicesCustomerScreen(navController, customerId = entry.arguments?.getString("customerId").orEmpty())
        }
        // caseId is read the same way: "agri_service_detail/K1" passes "K1" to the screen.
        navHost.composable(
            "agri_service_detail/{caseId}",
            arguments = listOf(navArgument("caseId") { type = NavType.StringType })
        ) { entry ->
            AgriServiceDetailScreen(navController, caseId = entry.arguments?.getString("caseId").orEmpty())
        }
        navHost.composable("subscription") { SubscriptionScreen(navController) }
        navHost.composable("referral_center") { ReferralCenterScreen(navController) }
        navHost.composable("user_profile") { UserProfileScreen(navController) }
        navHost.composable("customer_list") { CustomerListDestination(navController, it) }
        navHost.composable("product_create") { ProductCreateScreen(navController) }
        // Plain "create_order" matches with customerId null, and "create_order?customerId=C7"
        // passes "C7"; onDismiss pops one entry, back to whatever screen opened the form.
        navHost.composable(
            "create_order?customerId={customerId}",
            arguments = listOf(navArgument("customerId") {
                // A null default on a string argument needs nullable set to true, because
                // Navigation rejects a non-nullable argument whose default is null when the graph
                // is built.
                nullable = true
                defaultValue = null
                type = NavType.StringType
            })
        ) { entry ->
            CreateOrderScreen(
                onDismiss = { navController.popBackStack() },
                navController = navController,
                customerId = entry.arguments?.getString("customerId")
            )
        }
        navHost.composable("product_management") { ProductManagementScreen(navController) }
        // productId is a required path segment; the screen gets "" only if the bundle lacks it.
        navHost.composable(
            "product_detail/{productId}",
            arguments = listOf(navArgument("productId") { type = NavType.StringType })
        ) { entry ->
            ProductDetailScreen(navController, productId = entry.arguments?.getString("productId").orEmpty())
        }
        // ProductEditScreen gets the raw nullable id and no controller; back and save both pop one
        // entry, so after saving the user lands on the screen that pushed the editor.
        navHost.composable(
            "product_edit/{productId}",
            arguments = listOf(navArgument("productId") { type = NavType.StringType })
        ) { entry ->
            ProductEditScreen(
                productId = entry.arguments?.getString("productId"),
                onBackClick = { navController.popBackStack() },
                onSaved = { navController.popBackStack() }
            )
        }
        // Also reached from the batch detail screen's onNavigateToBatches, which pushes
        // "order_detail/<id>" as a new entry instead of popping back to an existing one.
        navHost.composable(
            "order_detail/{orderId}",
            arguments = listOf(navArgument("orderId") { type = NavType.StringType })
        ) { entry ->
            OrderDetailScreen(
                orderId = entry.arguments?.getString("orderId").orEmpty(),
                navController = navController,
                onBackClick = { navController.popBackStack() }
            )
        }
        // orderId and print may be left out: "delivery_batch_detail/B1" and
        // "delivery_batch_detail/B1?orderId=O1" match as well as the full form with "&print=true".
        navHost.composable(
            "delivery_batch_detail/{batchId}?orderId={orderId}&print={print}",
            arguments = listOf(
                navArgument("batchId") { type = NavType.StringType },
                navArgument("orderId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("print") { type = NavType.StringType; defaultValue = "false" }
            )
        ) { entry ->
            DeliveryBatchDetailScreen(
                shopId = MerchantApplication.getCurrentShopId().orEmpty(),
                orderId = entry.arguments?.getString("orderId").orEmpty(),
                batchId = entry.arguments?.getString("batchId").orEmpty(),
                autoPrint = entry.arguments?.getString("print") == "true",
                onNavigateBack = { navController.popBackStack() },
                onNavigateToBatches = { orderId -> navController.navigate("order_detail/$orderId") },
                onNavigateToLogistics = { _, _ -> },
                onNavigateToCostDetail = { _, _ -> }
            )
        }
        // print defaults to false, so "delivery_batch/B1" opens without printing and
        // "delivery_batch/B1?print=true" prints on open.
        navHost.composable(
            "delivery_batch/{batchId}?print={print}",
            arguments = listOf(
                navArgument("batchId") { type = NavType.StringType },
                navArgument("print") { type = NavType.StringType; defaultValue = "false" }
            )
        ) { entry ->
            DeliveryBatchScreen(
                navController,
                batchId = entry.arguments?.getString("batchId").orEmpty(),
                autoPrint = entry.arguments?.getString("print") == "true"
            )
        }
        // The batch's delivery record (the order's batch list opens it).
        navHost.composable(
            "delivery_detail/{batchId}",
            arguments = listOf(navArgument("batchId") { type = NavType.StringType })
        ) { entry ->
            DeliveryDetailScreen(
                batchId = entry.arguments?.getString("batchId").orEmpty(),
                onBack = { navController.popBackStack() }
            )
        }
        // edit_order gets the controller but no back callback, so any return from it goes through
        // the controller inside the screen.
        navHost.composable(
            "edit_order/{orderId}",
            arguments = listOf(navArgument("orderId") { type = NavType.StringType })
        ) { entry ->
            EditOrderScreen(orderId = entry.arguments?.getString("orderId").orEmpty(), navController = navController)
        }
        // Like Home, the profit route comes from a Screen constant, and navigation to it must use
        // the same value.
        navHost.composable(Screen.Profit.route) { ProfitScreen(navController) }
        // "customer_detail/C7" passes "C7"; a missing key becomes "" through orEmpty.
        navHost.composable(
            "customer_detail/{customerId}",
            arguments = listOf(navArgument("customerId") { type = NavType.StringType })
        ) { entry ->
            CustomerDetailScreen(navController, customerId = entry.arguments?.getString("customerId").orEmpty())
        }
        // The management and report screens below take only the controller and read no route
        // arguments.
        navHost.composable("staff_management") { StaffManagementScreen(navController) }
        navHost.composable("shop_info") { ShopInfoScreen(navController) }
        navHost.composable("data_management") { DataManagementScreen(navController) }
        navHost.composable("inventory") { InventoryScreen(navController) }
        navHost.composable("stock_report") { StockReportScreen(navController) }
        // The stock flow screen is tied to one product through a required path segment, e.g.
        // "product_stock_flow/P1" gives "P1".
        navHost.composable(
            "product_stock_flow/{productId}",
            arguments = listOf(
                navArgument("productId") {
                    // No nullable flag or default is set, so a route without the productId segment
                    // does not match this destination.
                    type = NavType.StringType
                }
            )
        ) { entry ->
            ProductStockFlowScreen(navController, productId = entry.arguments?.getString("productId").orEmpty())
        }
        navHost.composable("delivery_records") { DeliveryRecordsScreen(navController) }
        navHost.composable("delivery_tasks") { DeliveryTasksScreen(navController) }
        // A new DriverTaskNavContent is made each time this lambda composes, and it is called with
        // the AnimatedContentScope receiver and the entry.
        navHost.composable("driver_tasks") { DriverTaskNavContent(navController)(this, it) }
        // Both query arguments are optional and independent: "create_delivery_task?batchId=B1"
        // passes "B1" as preselectedBatchId and null as preselectedOrderId, and the bare route
        // passes null for both.
        navHost.composable(
            "create_delivery_task?batchId={batchId}&orderId={orderId}",
            arguments = listOf(
                navArgument("batchId") { nullable = true; defaultValue = null; type = NavType.StringType },
                navArgument("orderId") { nullable = true; defaultValue = null; type = NavType.StringType }
            )
        ) { entry ->
            CreateDeliveryTaskScreen(
                navController = navController,
                preselectedBatchId = entry.arguments?.getString("batchId"),
                preselectedOrderId = entry.arguments?.getString("orderId")
            )
        }
        // taskId is declared but not read here; it reaches DeliveryTaskDetailDestination inside
        // the entry's arguments.
        navHost.composable(
            "delivery_task_detail/{taskId}",
            arguments = listOf(navArgument("taskId") { type = NavType.StringType })
        ) { DeliveryTaskDetailDestination(navController, it) }
        // Feedback and help take no arguments and get the entry only because their Destination
        // helpers accept one.
        navHost.composable("feedback") { FeedbackDestination(navController, it) }
        navHost.composable("help") { HelpDestination(navController, it) }
    }
}
