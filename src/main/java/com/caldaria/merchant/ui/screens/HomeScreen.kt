/*
 * Builds the home tab from the full order list: three stat cards for today, a grid of quick-action
 * shortcuts, and the five newest orders. The list is read again and sorted newest first whenever
 * OrderRepository's dataVersion emits a new value. Every figure is derived from that one list on
 * each recomposition. Stat cards, action cells and order cards are small private composables that
 * take the AppColors passed down and a click lambda. Most of these lambdas navigate by route
 * string or through the navigation action classes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.ui.navigation.Screen
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * The merchant's start tab: today's figures, the quick actions and the latest orders.
 */
@Composable
fun HomeScreen(navController: NavController) {
    val colors = AppTheme.colors
    // A width of 600dp or more counts as a tablet; the flag only reaches the stat value text.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 600
    // Collecting dataVersion turns repository changes into recomposition; the value itself serves
    // only as the remember key below.
    val orderVersion by OrderRepository.dataVersion.collectAsState()
    // Keyed on the version, so the list is fetched and sorted once per data change rather than on
    // every recomposition.
    val orders = remember(orderVersion) {
        OrderRepository.getAllOrders().sortedByDescending { it.createdAt }
    }
    // Local midnight in the device's zone as epoch milliseconds, so it compares directly with
    // createdAt. It is recomputed on every recomposition, so the day boundary moves only when the
    // screen recomposes.
    val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Today's orders include every status except CANCELLED, so returned orders still count toward
    // today's count and sales.
    val todayOrders = orders.filter { it.createdAt >= startOfToday && it.status != OrderStatus.CANCELLED }
    // Pending orders are counted over all orders, not only today's.
    val pendingCount = orders.count { it.status == OrderStatus.PENDING }

    // Eight actions fill exactly two rows of four. Destinations mix plain route strings, the
    // Screen.Profit route and navigation action objects.
    val quickActions = listOf(
        HomeQuickAction(Icons.Filled.AddShoppingCart, stringResource(R.string.home_quick_create_order), colors.infoBg, colors.info, { navController.navigate("create_order") }),
        HomeQuickAction(Icons.Filled.CameraAlt, stringResource(R.string.home_quick_receipt), colors.warningBg, colors.warning, { navController.navigate("receipt_order") }),
        HomeQuickAction(Icons.Filled.Inventory, stringResource(R.string.home_quick_stock), colors.successBg, colors.success, ProductsNavigationAction(navController)),
        HomeQuickAction(Icons.Filled.FactCheck, stringResource(R.string.home_quick_inventory), colors.successBg, colors.success, InventoryNavigationAction(navController)),
        HomeQuickAction(Icons.Filled.People, stringResource(R.string.home_quick_customer), colors.infoBg, colors.info, { navController.navigate("customer_list") }),
        HomeQuickAction(Icons.Filled.LocalShipping, stringResource(R.string.home_quick_delivery), colors.warningBg, colors.warning, { navController.navigate("delivery_tasks") }),
        HomeQuickAction(Icons.Filled.AttachMoney, stringResource(R.string.home_quick_profit), colors.errorBg, colors.error, { navController.navigate(Screen.Profit.route) }),
        HomeQuickAction(Icons.Filled.EditNote, stringResource(R.string.home_quick_notepad), colors.chipBackground, colors.chipText, { navController.navigate("notepad") })
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.settings_app_name),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary
        )
        // The three cards share the row through equal weights. The first two open the orders
        // screen, and the third uses the pending-orders navigation action.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard(
                title = stringResource(R.string.home_today_orders),
                value = todayOrders.size.toString(),
                isTablet = isTablet,
                colors = colors,
                onClick = OrdersNavigationAction(navController),
                modifier = Modifier.weight(1f)
            )
            // Locale.CHINA fixes the decimal format whatever the device locale is; e.g. sales of
            // 1234.5 show as "¥1234.50".
            StatCard(
                title = stringResource(R.string.home_today_sales),
                value = String.format(Locale.CHINA, "¥%.2f", todayOrders.sumOf { it.totalAmount }),
                isTablet = isTablet,
                colors = colors,
                onClick = OrdersNavigationAction(navController),
                modifier = Modifier.weight(1f)
            )
            StatCard(
                title = stringResource(R.string.home_pending_orders),
                value = pendingCount.toString(),
                isTablet = isTablet,
                colors = colors,
                onClick = PendingOrdersNavigationAction(navController),
                modifier = Modifier.weight(1f)
            )
        }

        SectionTitle(stringResource(R.string.home_quick_actions), colors)
        // Four actions a row; the last row is padded with empty cells so cells keep one width.
        quickActions.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { action ->
                    QuickActionCell(action, colors, Modifier.weight(1f))
                }
                // With eight actions both rows are full, so this repeat runs zero times; it pads
                // only when the count is not a multiple of four.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionTitle(stringResource(R.string.home_recent_orders), colors) }
            Text(
                text = stringResource(R.string.home_view_all),
                color = colors.primary,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = OrdersNavigationAction(navController))
            )
        }
        if (orders.isEmpty()) {
            Text(text = stringResource(R.string.home_no_orders), color = colors.textSecondary, fontSize = 14.sp)
        } else {
            // The list is already newest first, so take(5) gives the five most recent orders of
            // any status, cancelled ones included.
            orders.take(5).forEach { order ->
                RecentOrderCard(order, colors) { navController.navigate("order_detail/${order.id}") }
            }
        }
    }
}

/**
 * The shared heading style for the quick-action and recent-order sections.
 */
@Composable
private fun SectionTitle(text: String, colors: AppColors) {
    Text(text = text, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
}

/**
 * A tappable summary tile with a one-line title over a value. The value animates only when its
 * string actually changes, because AnimatedContent compares the target state.
 */
@Composable
private fun StatCard(
    title: String,
    value: String,
    isTablet: Boolean,
    colors: AppColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBackground
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = title, fontSize = 12.sp, color = colors.textSecondary, maxLines = 1)
            // A changed value slides in from below while the old one fades out.
            AnimatedContent(targetState = value, transitionSpec = StatCardTransition, label = "statValue") { displayValue ->
                StatCardValueText(isTablet, colors, displayValue)
            }
        }
    }
}

/**
 * The icon has no content description because the label below it names the action; the whole
 * column is the click target.
 */
@Composable
private fun QuickActionCell(action: HomeQuickAction, colors: AppColors, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clickable(onClick = action.onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(action.background, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(imageVector = action.icon, contentDescription = null, tint = action.tint)
        }
        Text(text = action.label, fontSize = 12.sp, color = colors.textPrimary, maxLines = 1)
    }
}

/**
 * One row of the recent list, with customer, time, amount and a colored status badge. The when is
 * an expression, so it must cover every OrderStatus value, and a new status will not compile until
 * it gets a color here.
 */
@Composable
private fun RecentOrderCard(order: Order, colors: AppColors, onClick: () -> Unit) {
    val statusColor = when (order.status) {
        OrderStatus.PENDING -> colors.warning
        OrderStatus.PROCESSING, OrderStatus.SHIPPING -> colors.info
        OrderStatus.COMPLETED -> colors.success
        OrderStatus.CANCELLED, OrderStatus.RETURNED -> colors.error
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = colors.cardBackground
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = order.customerName,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The format has no year and uses the device's locale and time zone.
                Text(
                    text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(order.createdAt)),
                    fontSize = 12.sp,
                    color = colors.textTertiary
                )
            }
            Text(
                text = String.format(Locale.CHINA, "¥%.2f", order.totalAmount),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary
            )
            Spacer(Modifier.width(10.dp))
            // The 999dp radius rounds the badge into a pill; its fill is the status color at 12%
            // alpha behind text in the full-strength color.
            Surface(shape = RoundedCornerShape(999.dp), color = statusColor.copy(alpha = 0.12f)) {
                RecentOrderStatusText(order.status.displayName, statusColor)
            }
        }
    }
}
