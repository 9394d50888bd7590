package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Implements the NavGraphBuilder function type, so an instance can be passed directly as a NavHost
 * graph builder. Every screen shares the one navController.
 */
internal class MainNavGraph(
    private val navController: NavHostController
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder) {
        // Callers must navigate with route strings that match these exactly, because navigate
        // throws when no destination matches. Screens receive only navController, and route
        // arguments stay on the back stack entry.
        navHost.composable(Screen.Home.route) {
            HomeScreen(navController)
        }
        // 单一 Orders 目的地，带可选 query 参数 "status"
        navHost.composable(
            "orders?status={status}",
            arguments = listOf(navArgument("status") {
                type = androidx.navigation.NavType.StringType
                nullable = true
                defaultValue = null
            })
        ) { OrdersScreen(navController) }
        navHost.composable("receipt_order")     { ReceiptOrderScreen(navController) }
        navHost.composable("product_expiry")    { ProductExpiryScreen(navController) }
        navHost.composable(Screen.StockManagement.route) { StockManagementScreen(navController) }
        navHost.composable(Screen.Customers.route)   { CustomersScreen(navController) }
        navHost.composable(Screen.Settings.route)    { SettingsScreen(navController) }
        navHost.composable("notepad")           { NotepadScreen(navController) }
        // This follows the same pattern as orders: plain "print_settings" opens with section set
        // to null.
        navHost.composable(
            "print_settings?section={section}",
            arguments = listOf(navArgument("section") {
                type = androidx.navigation.NavType.StringType
                nullable = true
                defaultValue = null
            })
        ) { PrintSettingsScreen(navController) }

        navHost.composable("recycle_bin") { RecycleBinScreen(navController) }
        navHost.composable("audit_log") { AuditLogScreen(navController) }
        navHost.composable("sync_diagnostics") { SyncDiagnosticsScreen(navController) }
        navHost.composable("device_sessions") { DeviceSessionsScreen(navController) }
        navHost.composable("inventory_health") { InventoryHealthScreen(navController) }
        navHost.composable("agri_services") { AgriServicesScreen(navController) }
        // The customerId path segment is required, so this never matches plain "agri_services",
        // which stays a separate destination.
        navHost.composable(
            "agri_services/{customerId}",
            arguments = listOf(navArgument("customerId") { type = androidx.navigation.NavType.StringType })
        ) { AgriServicesCustomerScreen(navController) }
        navHost.composable(
            "agri_service_detail/{caseId}",
            arguments = listOf(navArgument("caseId") { type = androidx.navigation.NavType.StringType })
        ) { AgriServiceDetailScreen(navController) }
        navHost.composable("subscription") { SubscriptionScreen(navController) }
        navHost.composable("referral_center") { ReferralCenterScreen(navController) }
        navHost.composable("user_profile") { UserProfileScreen(navController) }
        navHost.composable("customer_list") { CustomerListScreen(navController) }
        navHost.composable("product_create") { ProductCreateScreen(navController) }
        // customerId is optional, so plain "create_order" leaves it null.
        navHost.composable(
            "create_order?customerId={customerId}",
            arguments = listOf(navArgument("customerId") {
                nullable = true
                defaultValue = null
                type = NavType.StringType
            })
        ) { CreateOrderScreen(navController) }
        navHost.composable("product_management") { ProductManagementScreen(navController) }
        navHost.composable(
            "product_detail/{productId}",
            arguments = listOf(navArgument("productId") { type = androidx.navigation.NavType.StringType })
        ) { ProductDetailScreen(navController) }
        navHost.composable(
            "product_edit/{productId}",
            arguments = listOf(navArgument("productId") { type = androidx.navigation.NavType.StringType })
        ) { ProductEditScreen(navController) }
        navHost.composable(
            "order_detail/{orderId}",
            arguments = listOf(navArgument("orderId") { type = androidx.navigation.NavType.StringType })
        ) { OrderDetailScreen(navController) }
        // orderId and print are neither nullable nor defaulted, so callers must supply both, for
        // example "delivery_batch_detail/B1?orderId=O1&print=false". A route missing either one
        // fails to match.
        navHost.composable(
            "delivery_batch_detail/{batchId}?orderId={orderId}&print={print}",
            arguments = listOf(
                navArgument("batchId") { type = androidx.navigation.NavType.StringType },
                navArgument("orderId") { type = androidx.navigation.NavType.StringType },
                navArgument("print") { type = androidx.navigation.NavType.StringType }
            )
        ) { DeliveryBatchDetailScreen(navController) }
        // print has no default either, so it must always be supplied, for example
        // "delivery_batch/B1?print=true".
        navHost.composable(
            "delivery_batch/{batchId}?print={print}",
            arguments = listOf(
                navArgument("batchId") { type = androidx.navigation.NavType.StringType },
                navArgument("print") { type = androidx.navigation.NavType.StringType }
            )
        ) { DeliveryBatchScreen(navController) }
        // There is no argument list, so orderId is parsed from the path with the default String
        // type.
        navHost.composable("edit_order/{orderId}") { EditOrderScreen(navController) }
        navHost.composable(Screen.Profit.route) { ProfitScreen(navController) }
        navHost.composable(
            "customer_detail/{customerId}",
            arguments = listOf(navArgument("customerId") { type = androidx.navigation.NavType.StringType })
        ) { CustomerDetailScreen(navController) }
        navHost.composable("staff_management") { StaffManagementScreen(navController) }
        navHost.composable("shop_info") { ShopInfoScreen(navController) }
        navHost.composable("data_management") { DataManagementScreen(navController) }
        navHost.composable("inventory") { InventoryScreen(navController) }
        navHost.composable("stock_report") { StockReportScreen(navController) }
        navHost.composable(
            "product_stock_flow/{productId}",
            arguments = listOf(
                navArgument("productId") {
                    type = androidx.navigation.NavType.StringType
                }
            )
        ) { ProductStockFlowScreen(navController) }
        navHost.composable("delivery_records") { DeliveryRecordsScreen(navController) }
        navHost.composable("delivery_tasks") { DeliveryTasksScreen(navController) }
        navHost.composable("driver_tasks") { DriverTasksScreen(navController) }
        // Both query arguments are nullable with null defaults, so the route works with batchId,
        // orderId, both or neither.
        navHost.composable(
            "create_delivery_task?batchId={batchId}&orderId={orderId}",
            arguments = listOf(
                navArgument("batchId") { nullable = true; defaultValue = null; type = NavType.StringType },
                navArgument("orderId") { nullable = true; defaultValue = null; type = NavType.StringType }
            )
        ) { CreateDeliveryTaskScreen(navController) }
        navHost.composable(
            "delivery_task_detail/{taskId}",
            arguments = listOf(navArgument("taskId") { type = androidx.navigation.NavType.StringType })
        ) { DeliveryTaskDetailScreen(navController) }
        navHost.composable("feedback") { FeedbackScreen(navController) }
        navHost.composable("help") { HelpScreen(navController) }
    }
}
