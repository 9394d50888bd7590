/*
 * Sealed set of destinations; each object fixes a route string, a title string resource and a
 * Material icon, and none of them sets iconRes, so it stays null throughout. Routes are plain
 * strings used directly with navigate.
 */
package com.caldaria.merchant.ui.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.caldaria.merchant.R

/**
 * Named routes of the main graph. The five tabs carry their title and icon for the bottom bar;
 * Products is the stock tab and opens the stock management destination.
 */
sealed class Screen(
    val route: String,
    @StringRes val titleRes: Int,
    val icon: ImageVector,
    @DrawableRes val iconRes: Int? = null
) {
    object Home : Screen("home", R.string.nav_home, Icons.Filled.Home)
    object Orders : Screen("orders", R.string.nav_orders, Icons.Filled.Receipt)
    /**
     * Products and StockManagement share the route "stock_management", so navigating by either
     * reaches the same destination and a route comparison cannot tell them apart.
     */
    object Products : Screen("stock_management", R.string.nav_stock, Icons.Filled.Inventory)
    object Customers : Screen("customers", R.string.nav_customers, Icons.Filled.People)
    object Settings : Screen("settings", R.string.nav_settings, Icons.Filled.Settings)
    object StockManagement : Screen("stock_management", R.string.nav_stock, Icons.Filled.Inventory)
    /**
     * Profit and TerminalDevices carry a title and icon as well; which objects appear in the
     * bottom bar depends only on the list passed to it.
     */
    object Profit : Screen("profit", R.string.nav_profit, Icons.Filled.AttachMoney)
    object TerminalDevices : Screen("device_sessions", R.string.governance_devices, Icons.Filled.Devices)
}
