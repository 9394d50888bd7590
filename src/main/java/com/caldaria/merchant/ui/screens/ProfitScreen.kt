/*
 * Computes sales and profit figures for a chosen time window and shows them as a tabbed Compose
 * screen with an Excel export. profitRange turns a range option into a window that includes its
 * start and excludes its end, and salesOrdersIn filters orders into that window.
 * calculateProfitData then folds those orders into totals, growth against the equally long window
 * before, top-ten product and customer lists, and revenue per day. ProfitScreen reloads orders
 * when the repository's data version changes and recomputes the figures when the orders or the
 * window change. It holds custom dates as local midnights, with the end one day past the last
 * picked day.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.calculateProfit
import com.caldaria.merchant.data.model.calculateProfitLine
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.ExcelUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One day in milliseconds. Range and date steps in this file add or subtract it as a fixed 24
 * hours rather than as calendar days.
 */
private const val DAY_MS = 86_400_000L

/**
 * Each option is a stored key, a label and a day count; the count sets how far profitRange reaches
 * back. The custom entry's 0 is never used as a length, because profitRange returns the picked
 * dates for that option.
 */
internal val profitTimeRangeOptions = listOf(
    TimeRangeOption("today", "今天", 1),
    TimeRangeOption("week", "近7天", 7),
    TimeRangeOption("month", "近30天", 30),
    TimeRangeOption("quarter", "近90天", 90),
    TimeRangeOption("year", "近一年", 365),
    TimeRangeOption("custom", "自定义", 0)
)

/** Start (inclusive) and end (exclusive) of a range ending today; custom uses the picked dates. */
internal fun profitRange(option: TimeRangeOption, customStartMs: Long, customEndMs: Long, now: Long = System.currentTimeMillis()): Pair<Long, Long> {
    // Custom ranges skip the calendar arithmetic, so the caller's dates must already include the
    // start and exclude the end.
    if (option.value == "custom") return customStartMs to customEndMs
    // Truncates now to local midnight of today, in the device's default time zone.
    val calendar = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // The end is the next midnight, so all of today is inside the range. Example: for the 7-day
    // option, start = end − 7 × 86 400 000 = midnight six days before today, which is seven whole
    // days including today.
    val end = calendar.timeInMillis + DAY_MS
    return (end - option.days * DAY_MS) to end
}

/** Orders that count for sales: not deleted, not cancelled and not returned. */
internal fun salesOrdersIn(orders: List<Order>, startMs: Long, endMs: Long): List<Order> =
    orders.filter {
        // The time test uses the same half-open window as profitRange, so an order stamped exactly
        // at endMs belongs to the next window.
        !it.isDeleted && it.status != OrderStatus.CANCELLED && it.status != OrderStatus.RETURNED &&
            it.createdAt >= startMs && it.createdAt < endMs
    }

/**
 * Revenue, profit (each order's own profit rule), cost, margin, daily average, growth against the
 * period just before, the top products and customers and the revenue per day.
 */
internal fun calculateProfitData(allOrders: List<Order>, startMs: Long, endMs: Long): ProfitDataResult {
    val orders = salesOrdersIn(allOrders, startMs, endMs)
    val revenue = orders.sumOf { it.totalAmount }
    val profit = orders.sumOf { it.calculateProfit() }
    // Cost is not read from the orders. It is revenue minus the summed per-order profit, so it
    // follows whatever rule calculateProfit applies.
    val cost = revenue - profit
    // Rounds the window length up to whole days and never goes below 1, so the daily average never
    // divides by zero. Example: a 30-day window gives 30, and a custom window of 1.5 days gives 2.
    val days = ((endMs - startMs + DAY_MS - 1) / DAY_MS).coerceAtLeast(1)
    // The previous period has the same length and ends where this one starts. Example: for a 7-day
    // window starting at S, it covers S − 7 days up to S.
    val previousRevenue = salesOrdersIn(allOrders, startMs - (endMs - startMs), startMs).sumOf { it.totalAmount }
    // Percentage change from the previous revenue; with no previous revenue it is reported as 0.
    // Example: 1 200 now against 1 000 before gives (1 200 − 1 000) / 1 000 × 100 = 20.
    val growth = if (previousRevenue > 0) (revenue - previousRevenue) / previousRevenue * 100 else 0.0

    // Lines are grouped by product name, not id, so lines with the same name form one row. Each
    // row's profit uses the line-level profit rule, and only the ten rows with the highest revenue
    // are kept.
    val topProducts = orders.flatMap { it.items }
        .groupBy { it.productName }
        .map { (name, items) ->
            ProductStat(
                name = name,
                quantity = items.sumOf { it.quantity }.toInt(),
                revenue = items.sumOf { it.subTotal },
                profit = items.sumOf { calculateProfitLine(it.productId, it.productName, it.price, it.quantity).amount }
            )
        }
        .sortedByDescending { it.revenue }
        .take(10)
    // Customers are keyed by id, falling back to the name when the id is blank; the name and id
    // shown come from the group's first order.
    val topCustomers = orders
        .groupBy { it.customerId.ifBlank { it.customerName } }
        .map { (key, customerOrders) ->
            val customerRevenue = customerOrders.sumOf { it.totalAmount }
            val customerProfit = customerOrders.sumOf { it.calculateProfit() }
            // Cost is again revenue minus profit, so the dialog's cost and profit always add up to
            // its revenue.
            CustomerStat(
                name = customerOrders.first().customerName,
                customerId = customerOrders.first().customerId,
                orderCount = customerOrders.size,
                revenue = customerRevenue,
                cost = customerRevenue - customerProfit,
                profit = customerProfit,
                totalQuantity = customerOrders.sumOf { order -> order.items.sumOf { it.quantity } }
            )
        }
        .sortedByDescending { it.revenue }
        .take(10)
    // Orders are bucketed by local calendar day, and the sorted map puts the days in ascending
    // order. substring(5) drops the year and its dash, so labels read month-day. Days without
    // orders produce no point.
    val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val chartData = orders
        .groupBy { dayFormat.format(Date(it.createdAt)) }
        .toSortedMap()
        .map { (day, dayOrders) -> ChartDataPoint(day.substring(5), dayOrders.sumOf { it.totalAmount }) }

    // Margin is profit as a percentage of revenue, falling back to 0 when revenue is 0. Example:
    // profit 300 on revenue 1 200 gives 25.0.
    return ProfitDataResult(
        totalRevenue = revenue,
        totalCost = cost,
        totalProfit = profit,
        profitMargin = if (revenue > 0) profit / revenue * 100 else 0.0,
        orderCount = orders.size,
        growthRate = growth,
        dailyAverage = revenue / days,
        topProducts = topProducts,
        topCustomers = topCustomers,
        chartData = chartData
    )
}

/**
 * Yuan sign plus two decimals, formatted with the default locale.
 */
private fun money(value: Double) = "¥${String.format("%.2f", value)}"

/**
 * Local midnight of the day that contains ms; it seeds the default custom window.
 */
private fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
    timeInMillis = ms
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * 销售与利润统计：时间范围（含自定义日期）、概览、营收趋势、热销商品与客户排行、订单利润，导出 Excel。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitScreen(navController: NavController, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // Collecting the data version recomposes the screen whenever orders change, and the version is
    // the key that triggers the reload below.
    val orderVersion by OrderRepository.dataVersion.collectAsState()

    // The default custom window starts at midnight 30 days before today and ends at the midnight
    // after today. Both fields are set only when this state is first created.
    val selectedTimeRange = remember { mutableStateOf("month") }
    val selectedTab = remember { mutableStateOf(0) }
    val customStartMs = remember { mutableStateOf(startOfDay(System.currentTimeMillis() - 30 * DAY_MS)) }
    val customEndMs = remember { mutableStateOf(startOfDay(System.currentTimeMillis()) + DAY_MS) }
    val showStartPicker = remember { mutableStateOf(false) }
    val showEndPicker = remember { mutableStateOf(false) }
    val isLoaded = remember { mutableStateOf(false) }
    val showOrderDetail = remember { mutableStateOf(false) }
    val selectedCustomerStat = remember { mutableStateOf<CustomerStat?>(null) }

    // first throws when the stored key matches no option, so selectedTimeRange must only ever hold
    // one of the option values.
    val option = profitTimeRangeOptions.first { it.value == selectedTimeRange.value }
    val (startMs, endMs) = profitRange(option, customStartMs.value, customEndMs.value)
    // Orders reload only on a new data version. The figures and the newest-first order list
    // recompute only when the orders or the window change, so switching tabs reuses them.
    val allOrders = remember(orderVersion) { OrderRepository.getAllOrders() }
    val profitData = remember(allOrders, startMs, endMs) { calculateProfitData(allOrders, startMs, endMs) }
    val currentOrders = remember(allOrders, startMs, endMs) { salesOrdersIn(allOrders, startMs, endMs).sortedByDescending { it.createdAt } }
    // Keyed on Unit, so isLoaded is set once after the first composition and then stays true.
    LaunchedEffect(Unit) { isLoaded.value = true }

    // The launcher asks where to save an .xlsx document; a null uri means the user cancelled, and
    // nothing is written. Per-day profit is rebuilt by formatting each order's time as month-day
    // and matching it to the chart labels, so the profit list lines up index for index with the
    // chart dates.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri: Uri? ->
        if (uri != null) {
            // The export shows its own toast for either outcome, so it runs on the main thread.
            ExcelUtils.exportProfitStatsToExcel(
                context, currentOrders,
                profitData.chartData.map { it.date },
                profitData.chartData.map { point ->
                    currentOrders.filter { SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(it.createdAt)) == point.date }
                        .sumOf { it.calculateProfit() }
                },
                uri
            )
        }
    }

    // Tab titles by index. Below, index 0 shows the overview, 1 products, 2 customers, and any
    // other index the order list.
    val tabs = listOf("概览", "商品", "客户", "订单")
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.pageBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each section is a keyed item, so item identity stays stable as the custom-range row and
        // the tab content come and go.
        item(key = "header", content = { ProfitStatsHeaderItem(profitTimeRangeOptions, onBack, selectedTimeRange, navController)(this) })
        // The date-range row exists only while the custom option is selected.
        if (selectedTimeRange.value == "custom") {
            item(key = "range", content = { ProfitStatsDateRangeItem(customStartMs, customEndMs, showStartPicker, showEndPicker)(this) })
        }
        item(key = "tabs") {
            TabRow(selectedTabIndex = selectedTab.value, containerColor = colors.pageBackground) {
                // Choosing the order tab (index 3) also switches on the per-line order detail.
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab.value == index,
                        onClick = {
                            ProfitStatsTabSelect(index, selectedTab)()
                            if (index == 3) showOrderDetail.value = true
                        },
                        text = {
                            Text(
                                title,
                                color = if (selectedTab.value == index) colors.primary else colors.textSecondary,
                                fontWeight = if (selectedTab.value == index) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    )
                }
            }
        }
        when (selectedTab.value) {
            0 -> {
                item(key = "main", content = { ProfitStatsMainItem(isLoaded, profitData)(this) })
                item(key = "trend", content = { RevenueTrendItem(profitData)(this) })
            }
            1 -> item(key = "products") { ProfitTopProductsContent(profitData)() }
            2 -> item(key = "customers") { ProfitTopCustomersContent(profitData, selectedCustomerStat)() }
            else -> item(key = "orders", content = { OrderProfitItem(currentOrders, showOrderDetail)(this) })
        }
        // The export button sits outside the tab switch, so it appears on every tab and always
        // exports the whole filtered order list.
        item(key = "export") {
            Button(
                onClick = ProfitStatsExportClick(exportLauncher),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) {
                Icon(hejiPainter(R.drawable.heji_utility_download), contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(4.dp))
                Text("导出Excel", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
    }

    // DatePicker works in UTC milliseconds. Shifting the stored local midnight by the zone offset
    // makes the picker highlight the same calendar day; for example, at UTC+8, local midnight
    // (16:00 UTC the day before) plus 8 h becomes 00:00 UTC of that date.
    if (showStartPicker.value) {
        val state = rememberDatePickerState(initialSelectedDateMillis = customStartMs.value.let { it + TimeZone.getDefault().getOffset(it) })
        DatePickerDialog(
            onDismissRequest = { showStartPicker.value = false },
            confirmButton = { TextButton(onClick = StartDatePickerConfirm(state, customStartMs, showStartPicker)) { Text(stringResource(R.string.ok)) } }
        ) { DatePicker(state = state) }
    }
    if (showEndPicker.value) {
        // The end picker opens on the last included day, one day before the exclusive end, shifted
        // into UTC the same way.
        val state = rememberDatePickerState(initialSelectedDateMillis = (customEndMs.value - DAY_MS).let { it + TimeZone.getDefault().getOffset(it) })
        DatePickerDialog(
            onDismissRequest = { showEndPicker.value = false },
            confirmButton = { TextButton(onClick = EndDatePickerConfirm(state, customEndMs, showEndPicker)) { Text(stringResource(R.string.ok)) } }
        ) { DatePicker(state = state) }
    }
    // The customer dialog shows while a stat is selected, and each button clears the selection.
    // The view button navigates only when the customer has a non-blank id.
    selectedCustomerStat.value?.let { stat ->
        AlertDialog(
            onDismissRequest = { selectedCustomerStat.value = null },
            title = { Text(stat.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("订单数：${stat.orderCount}")
                    Text("销售额：${money(stat.revenue)}")
                    Text("成本：${money(stat.cost)}")
                    Text("利润：${money(stat.profit)}")
                    Text("平均售价：${money(stat.avgSaleUnitPrice)}  平均进价：${money(stat.avgCostUnitPrice)}")
                    Text("单位利润：${money(stat.unitProfit)}")
                }
            },
            confirmButton = {
                TextButton(onClick = { selectedCustomerStat.value = null; if (stat.customerId.isNotBlank()) navController.navigate("customer_detail/${stat.customerId}") }) { Text("查看客户") }
            },
            dismissButton = { TextButton(onClick = { selectedCustomerStat.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }
}

/**
 * A back button and title sit above a horizontally scrolling row of range chips. The chip whose
 * value equals selectedRange is selected, and a tap reports the option's value, not its label.
 */
@Composable
internal fun ProfitHeader(
    selectedRange: String,
    options: List<TimeRangeOption>,
    onRangeSelected: (String) -> Unit,
    onBack: () -> Unit
) {
    val colors = AppTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
            }
            Text("销售利润", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            options.forEach { option ->
                FilterChip(selected = selectedRange == option.value, onClick = { onRangeSelected(option.value) }, label = { Text(option.label) })
            }
        }
    }
}

/**
 * Fades and slides content in when visible becomes true, delaying each section by 80 ms per index.
 * Example: index 2 starts after 160 ms.
 */
@Composable
internal fun ProfitSectionReveal(visible: Boolean, index: Int, content: @Composable () -> Unit) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(300, delayMillis = index * 80)) +
            slideInVertically(tween(300, delayMillis = index * 80), initialOffsetY = ProfitSectionRevealIndex)
    ) { content() }
}

/**
 * Full-width rounded card with a 16 dp horizontal margin and inner padding, shared by every
 * section below.
 */
@Composable
private fun ProfitCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.cardBackground)
    ) { Column(Modifier.padding(16.dp)) { content() } }
}

/**
 * The label takes the free width on the left, which pushes the value to the right edge.
 */
@Composable
private fun StatLine(label: String, value: String, colors: AppColors) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = colors.textSecondary, fontSize = 13.sp)
        Text(value, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Headline profit above the detail lines. Margin shows one decimal, and growth always carries a
 * sign, so 20 prints as +20.0%.
 */
@Composable
internal fun MainStatsCard(profitData: ProfitDataResult) {
    val colors = AppTheme.colors
    ProfitCard {
        Text("利润", color = colors.textSecondary, fontSize = 13.sp)
        Text(money(profitData.totalProfit), color = colors.primary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        StatLine("销售额", money(profitData.totalRevenue), colors)
        StatLine("成本", money(profitData.totalCost), colors)
        StatLine("利润率", "${String.format("%.1f", profitData.profitMargin)}%", colors)
        StatLine("订单数", "${profitData.orderCount}", colors)
        StatLine("日均销售额", money(profitData.dailyAverage), colors)
        StatLine("环比", "${String.format("%+.1f", profitData.growthRate)}%", colors)
    }
}

/**
 * The format is remembered, so one instance serves every recomposition.
 */
@Composable
internal fun CustomDateRangePicker(startDateMs: Long, endDateMs: Long, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
    val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onStartDateClick) { Text(format.format(Date(startDateMs))) }
        Text("~", color = AppTheme.colors.textSecondary)
        // The end is exclusive, so the last day shown is the day before it.
        TextButton(onClick = onEndDateClick) { Text(format.format(Date(endDateMs - DAY_MS))) }
    }
}

@Composable
internal fun RevenueTrendSection(chartData: List<ChartDataPoint>) {
    val colors = AppTheme.colors
    ProfitCard {
        Text("营收趋势", fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
        Spacer(Modifier.height(8.dp))
        if (chartData.isEmpty()) {
            Text("暂无数据", color = colors.textTertiary, fontSize = 13.sp)
        } else {
            // Bars scale against the highest day, so the tallest is 90 dp. The 0.01 floor keeps
            // the division defined when every day's revenue is 0. Example: with a maximum of 500,
            // a day of 250 is 45 dp tall.
            val max = chartData.maxOf { it.revenue }.coerceAtLeast(0.01)
            // The row scrolls sideways, so long ranges keep fixed 18 dp bars instead of squeezing
            // them.
            Row(
                Modifier.fillMaxWidth().height(120.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                chartData.forEach { point ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(
                            Modifier
                                .width(18.dp)
                                .height((90 * point.revenue / max).dp)
                                .background(colors.primary, RoundedCornerShape(4.dp))
                        )
                        Text(point.date, fontSize = 9.sp, color = colors.textTertiary)
                    }
                }
            }
        }
    }
}

@Composable
internal fun TopProductsSection(topProducts: List<ProductStat>) {
    val colors = AppTheme.colors
    ProfitCard {
        Text("热销商品", fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
        // For an empty list only the placeholder appears, since the loop then draws nothing.
        if (topProducts.isEmpty()) Text("暂无数据", color = colors.textTertiary, fontSize = 13.sp)
        topProducts.forEachIndexed { index, stat ->
            StatLine("${index + 1}. ${stat.name} ×${stat.quantity}", "${money(stat.revenue)} / 利润 ${money(stat.profit)}", colors)
        }
    }
}

@Composable
internal fun TopCustomersSection(topCustomers: List<CustomerStat>, onCustomerClick: (CustomerStat) -> Unit) {
    val colors = AppTheme.colors
    ProfitCard {
        Text("客户排行", fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
        if (topCustomers.isEmpty()) Text("暂无数据", color = colors.textTertiary, fontSize = 13.sp)
        // Each row is clickable and passes its own stat to onCustomerClick.
        topCustomers.forEachIndexed { index, stat ->
            Row(Modifier.fillMaxWidth().clickable { onCustomerClick(stat) }.padding(vertical = 4.dp)) {
                Text("${index + 1}. ${stat.name}（${stat.orderCount}单）", modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 13.sp)
                Text("${money(stat.revenue)} / 利润 ${money(stat.profit)}", color = colors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A function object that hides the order detail by writing false into the shared state it is
 * given.
 */
internal class HideOrderDetail(private val showOrderDetail: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showOrderDetail.value = false
    }
}

/** Each order's profit; with the detail shown, its lines with sale and cost unit prices. */
@Composable
internal fun OrderProfitSection(orders: List<Order>, showOrderDetail: Boolean, onHideDetail: () -> Unit) {
    val colors = AppTheme.colors
    // showAll is remembered inside this section, so it resets when the section leaves composition.
    var showAll by remember { mutableStateOf(false) }
    ProfitCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订单利润", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
            if (showOrderDetail) TextButton(onClick = onHideDetail) { Text("收起明细") }
        }
        // Only the first 20 orders show until the toggle is used. The toggle appears only when
        // there are more than 20 orders.
        val shown = if (showAll) orders else orders.take(20)
        shown.forEach { order ->
            val breakdown = orderProfitBreakdown(order)
            StatLine("${order.orderNumber} ${order.customerName}", "${money(order.totalAmount)} / 利润 ${money(order.calculateProfit())}", colors)
            // With the detail on, each line shows quantity and unit, then the sale price, cost
            // price and profit from the breakdown.
            if (showOrderDetail) {
                breakdown.items.forEach { item ->
                    Text(
                        "    ${item.productName} ×${item.quantity}${item.unit}  售${money(item.saleUnitPrice)} 进${money(item.costUnitPrice)} 利${money(item.profit)}",
                        fontSize = 11.sp,
                        color = colors.textTertiary
                    )
                }
            }
        }
        if (orders.size > 20) {
            TextButton(onClick = { showAll = !showAll }, content = { OrderProfitSectionButtonText(showAll, orders, colors)(this) })
        }
    }
}

/** An order's lines with the unit cost the profit rule uses (sale price less the line's profit per unit). */
internal fun orderProfitBreakdown(order: Order): OrderProfitBreakdown =
    OrderProfitBreakdown(
        order,
        order.items.map { item ->
            val line = calculateProfitLine(item.productId, item.productName, item.price, item.quantity)
            // Unit cost is worked back from the line profit. Example: price 10, quantity 4 and
            // line profit 8 give 10 − 8 / 4 = 8. Lines the rule excludes, or with zero quantity,
            // get cost equal to price, and a zero quantity never reaches the division.
            val unitCost = if (line.included && item.quantity != 0.0) item.price - line.amount / item.quantity else item.price
            OrderItemProfitDetail(item.productName, item.quantity, item.unit, item.price, unitCost)
        }
    )
