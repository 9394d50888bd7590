/*
 * Turns every order's delivered batches into dated records and shows them in a list that can be
 * narrowed by time range. deliveryRecords flattens the orders, gives each delivered batch a
 * completion time, keeps those inside the filter's window and sorts them newest first.
 * DeliveryRecordsScreen keeps the chosen filter in state and rebuilds the list from
 * OrderRepository only when that filter changes. Each card opens its batch's detail screen. A
 * boolean state object is shared between the top bar's vehicle button and the vehicle dialog at
 * the bottom of the screen.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.ui.screens.DeliveryRecordEntry
import com.caldaria.merchant.ui.screens.DeliveryRecordFilter
import com.caldaria.merchant.ui.screens.DeliveryVehicleManagementDialog
import com.caldaria.merchant.ui.screens.VehicleManagementButton
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Delivered batches of all orders, newest first, within the filter's time range. CUSTOM has no
 * range of its own here and keeps every record.
 */
internal fun deliveryRecords(
    orders: List<Order>,
    filter: DeliveryRecordFilter,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault()
): List<DeliveryRecordEntry> {
    // Local midnight of the given day in the given zone, as epoch millis. Every range below is
    // built with until, so its end is exclusive: the next window's first millisecond is not part
    // of this one.
    fun startOf(day: LocalDate) = day.atStartOfDay(zone).toInstant().toEpochMilli()
    // A null range means no time filter at all. CUSTOM shares that branch with ALL because this
    // code has no custom range to apply.
    val range: LongRange? = when (filter) {
        DeliveryRecordFilter.ALL, DeliveryRecordFilter.CUSTOM -> null
        DeliveryRecordFilter.TODAY -> startOf(today) until startOf(today.plusDays(1))
        // Six days back plus today gives seven whole local days, ending at the coming midnight.
        DeliveryRecordFilter.SEVEN_DAYS -> startOf(today.minusDays(6)) until startOf(today.plusDays(1))
        // Twenty-nine days back plus today gives thirty whole days.
        DeliveryRecordFilter.THIRTY_DAYS -> startOf(today.minusDays(29)) until startOf(today.plusDays(1))
        // minusMonths keeps the day of the month, or clamps it to the last valid day when that
        // month is shorter. The window then runs from that day's midnight to the end of today.
        DeliveryRecordFilter.SIX_MONTHS -> startOf(today.minusMonths(6)) until startOf(today.plusDays(1))
        // From the first of January of today's year up to, but not including, the first of January
        // of the next year.
        DeliveryRecordFilter.THIS_YEAR -> startOf(today.withDayOfYear(1)) until startOf(today.withDayOfYear(1).plusYears(1))
        // The whole previous calendar year, ending exactly where THIS_YEAR begins.
        DeliveryRecordFilter.LAST_YEAR -> startOf(today.withDayOfYear(1).minusYears(1)) until startOf(today.withDayOfYear(1))
    }
    // The completion time falls back from actual delivery time to planned delivery time to the
    // order's updatedAt, and finally to 0. A record stamped 0 lies before every range, so any time
    // filter drops it, and under ALL it sorts last. sortedByDescending is stable, so ties keep
    // their order and batch order.
    return orders.flatMap { order ->
        order.deliveryBatches
            .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .map { batch ->
                DeliveryRecordEntry(
                    order = order,
                    batch = batch,
                    completedAt = batch.actualDeliveryTime?.toEpochMilli()
                        ?: batch.deliveryTime?.toEpochMilli()
                        ?: order.updatedAt ?: 0L
                )
            }
    }
        .filter { range == null || it.completedAt in range }
        .sortedByDescending { it.completedAt }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryRecordsScreen(navController: NavController) {
    val colors = AppTheme.colors
    // The filter starts at ALL and is held with plain remember, so it resets whenever this
    // composition is recreated.
    var filter by remember { mutableStateOf(DeliveryRecordFilter.ALL) }
    // The list is read from the repository and computed against today's date only when the filter
    // key changes. Orders changed elsewhere show up after the filter changes or the screen is
    // composed again.
    val records = remember(filter) { deliveryRecords(OrderRepository.getAllOrders(), filter) }
    // Created once per composition. It formats in the device's default locale and time zone, which
    // match the zone that deliveryRecords uses by default.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    val showVehicleManagement = remember { mutableStateOf(false) }
    // A screen width of 600 dp or more counts as a tablet here, and the flag is handed to the
    // vehicle button.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 600

    Scaffold(
        topBar = {
            // The vehicle button is drawn for a coloured header (white icon on a light tint).
            TopAppBar(
                title = { Text("配送记录") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = appString(R.string.back))
                    }
                },
                actions = { VehicleManagementButton(isTablet, showVehicleManagement)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The chips scroll sideways, so every option stays reachable on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // CUSTOM gets no chip, since this screen offers no way to pick a custom range.
                DeliveryRecordFilter.entries.filter { it != DeliveryRecordFilter.CUSTOM }.forEach { option ->
                    FilterChip(
                        selected = filter == option,
                        onClick = { filter = option },
                        label = { Text(option.label) }
                    )
                }
            }
            // Shown when no delivered batch falls in the selected window, and also when there are
            // no orders at all.
            if (records.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无配送记录", color = colors.textSecondary)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)
                ) {
                    // The batch id is the list key. It must be unique across all orders, because a
                    // lazy list rejects duplicate keys.
                    items(records, key = { it.batch.id }) { record ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    /**
                                     * The batch id goes in the path and the order id as a query
                                     * parameter, so the detail screen gets both without a lookup.
                                     */
                                    navController.navigate(
                                        "delivery_batch_detail/${record.batch.id}?orderId=${record.order.id}"
                                    )
                                },
                            colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    "${record.order.customerName} · 第${record.batch.batchNumber}批",
                                    fontWeight = FontWeight.Bold,
                                    color = colors.textPrimary
                                )
                                // The count is of item lines in the batch, not of units.
                                Text(
                                    "订单 ${record.order.orderNumber} · ${record.batch.items.size} 种商品",
                                    color = colors.textSecondary
                                )
                                // A record that fell back to 0 prints as the epoch start in the
                                // local zone.
                                Text(dateFormat.format(Date(record.completedAt)), color = colors.textTertiary)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the Scaffold and is shown while the shared flag is true. Dismissing
    // it sets the flag back to false.
    if (showVehicleManagement.value) {
        DeliveryVehicleManagementDialog(onDismiss = { showVehicleManagement.value = false })
    }
}
