/*
 * Shows one customer's detail page. It reads the customer and their orders from the two
 * repositories, keyed on each repository's dataVersion so that edits elsewhere recompute them, and
 * narrows the orders by a filter mode kept in local state. Totals, product summaries and the
 * restock, return and delivery lists are all derived from that one filtered list. The section
 * composables further down only render what the screen hands them; those with proof photos write a
 * URL, a title and a flag into three shared states, which the screen turns into one image dialog.
 * Export goes through a document launcher whose callback reads orders saved in state beforehand,
 * while sharing writes a cache file and opens the share sheet.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.ExcelUtils
import com.caldaria.merchant.utils.FileShareHelper
import com.caldaria.merchant.utils.ReceiptSequenceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** One product's totals over the shown orders. */
data class ProductSummary(
    val productName: String,
    val unit: String,
    val quantity: Double,
    val amount: Double
)

/**
 * 客户详情：联系方式、按时间筛选的订单与统计（商品汇总、加购、退货、配送、票据），报表导出/分享与 VIP 设置。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDetailScreen(navController: NavController, customerId: String) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    /**
     * Both versions are collected only to serve as remember keys below, so a bump in either
     * repository recomputes the customer or the order list on the next composition.
     */
    val customerVersion by CustomerRepository.dataVersion.collectAsState()
    val orderVersion by OrderRepository.dataVersion.collectAsState()
    val customer = remember(customerId, customerVersion) { CustomerRepository.getCustomerById(customerId) }
    /**
     * Orders with a blank customerId are matched by customer name, so an order saved with no id
     * but the name 张三 still appears for the customer 张三. The name is a key so that a rename
     * refreshes this match. Deleted orders are dropped and the newest come first.
     */
    val customerOrders = remember(customerId, orderVersion, customer?.name) {
        OrderRepository.getAllOrders()
            .filter { !it.isDeleted && (it.customerId == customerId || (it.customerId.isBlank() && customer != null && it.customerName == customer.name)) }
            .sortedByDescending { it.createdAt }
    }

    /**
     * 0 means all, 1 this month, 2 this week and 3 the custom range, as read by
     * filterCustomerOrders and filterDescription.
     */
    val filterMode = remember { mutableStateOf(0) }
    val customStartDate = remember { mutableStateOf<Long?>(null) }
    val customEndDate = remember { mutableStateOf<Long?>(null) }
    val showStartPicker = remember { mutableStateOf(false) }
    val showEndPicker = remember { mutableStateOf(false) }
    val isOrderStatsExpanded = remember { mutableStateOf(true) }
    /**
     * These three states are shared with the return, delivery and receipt sections, which set the
     * URL and title before raising the flag.
     */
    val imageDialogUrl = remember { mutableStateOf<String?>(null) }
    val imageDialogTitle = remember { mutableStateOf<String?>(null) }
    val showImageDialog = remember { mutableStateOf(false) }
    val showVipSettings = remember { mutableStateOf(false) }
    val isSavingVipSettings = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    /**
     * Held in state because the launcher callback runs only after the document picker returns and
     * reads these values rather than filteredOrders, so they need to hold the selection before the
     * launcher starts.
     */
    val reportOrdersToExport = remember { mutableStateOf<List<Order>>(emptyList()) }
    val reportFilterToExport = remember { mutableStateOf("") }

    /**
     * Remembered so each format is built once per screen; the same instances are passed on to the
     * section composables and the date-label classes.
     */
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }
    val dateTimeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA) }
    /**
     * The custom dates are keys even in other modes, so changing a date recomputes the list,
     * though the result stays the same until mode 3 is active.
     */
    val filteredOrders = remember(customerOrders, filterMode.value, customStartDate.value, customEndDate.value) {
        filterCustomerOrders(customerOrders, filterMode.value, customStartDate.value, customEndDate.value)
    }
    val filterDescription = when (filterMode.value) {
        1 -> "本月"
        2 -> "本周"
        // An open end shows as ?, so a start date with no end reads as that start's yyyy-MM-dd
        // followed by ~ ?.
        3 -> "${customStartDate.value?.let { dateFormat.format(Date(it)) } ?: "?"} ~ ${customEndDate.value?.let { dateFormat.format(Date(it)) } ?: "?"}"
        else -> "全部"
    }

    /**
     * Registered above the early return so it exists on every composition. A cancelled document
     * picker yields a null uri, and then nothing is written.
     */
    val reportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(FileShareHelper.XLSX_MIME)
    ) { uri: Uri? ->
        val target = customer
        // Export runs only with both a target uri and a loaded customer. The Excel write runs on
        // the IO dispatcher, and the toast is shown after returning to the scope's context.
        if (uri != null && target != null) {
            scope.launch {
                val ok = withContext(Dispatchers.IO) {
                    ExcelUtils.exportCustomerReportToExcel(context, target, reportOrdersToExport.value, reportFilterToExport.value, uri)
                }
                Toast.makeText(context, if (ok) "报表已导出" else "报表导出失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing below is composed while the customer is missing. The states and the launcher above
     * are still created before this return.
     */
    if (customer == null) {
        Box(Modifier.fillMaxSize().background(colors.pageBackground), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("客户不存在或已删除", color = colors.textSecondary)
                TextButton(onClick = { navController.popBackStack() }) { Text("返回") }
            }
        }
        return
    }

    /**
     * Every figure is taken from filteredOrders, so it follows the selected period.
     */
    val totalAmount = filteredOrders.sumOf { it.totalAmount }
    val paidAmount = filteredOrders.sumOf { it.effectivePaidAmount() }
    /**
     * Clamped so that overpayment reads as zero: a total of 100 with 120 paid shows 0, not -20.
     */
    val unpaidAmount = (totalAmount - paidAmount).coerceAtLeast(0.0)
    /**
     * Each returned item is priced at the price of the order item with the same id in that order.
     * A return of 2 units of an item priced 15 adds 30, and an item with no match adds 0.
     */
    val refundedAmount = filteredOrders.sumOf { order ->
        order.returnRecords.sumOf { record ->
            record.items.sumOf { item -> item.quantity * (order.items.firstOrNull { it.id == item.orderItemId }?.price ?: 0.0) }
        }
    }
    /**
     * Grouping uses the name and the unit together, so the same product sold by 袋 and by kg makes
     * two rows. Rows are sorted by amount, largest first.
     */
    val productSummaries = filteredOrders.flatMap { it.items }
        .groupBy { it.productName to it.unit }
        .map { (key, items) -> ProductSummary(key.first, key.second, items.sumOf { it.quantity }, items.sumOf { it.subTotal }) }
        .sortedByDescending { it.amount }
    val allRestocks = filteredOrders.flatMap { it.restockRecords }
    val allReturns = filteredOrders.flatMap { it.returnRecords }
    val allBatches = filteredOrders.flatMap { it.deliveryBatches }
    /**
     * Restocks are priced from their own item price times quantity, not looked up in the order as
     * returns are.
     */
    val restockTotal = allRestocks.sumOf { r -> r.items.sumOf { it.price * it.quantity } }
    val returnItemCount = allReturns.sumOf { r -> r.items.sumOf { it.quantity } }
    /**
     * Counts only DELIVERED batches; the delivery section shows this count against the size of all
     * batches.
     */
    val deliveredBatches = allBatches.count { it.deliveryStatus == DeliveryStatus.DELIVERED }
    val totalProofs = allBatches.sumOf { it.deliveryProofs.size }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.pageBackground),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every item has a fixed key, so the lazy list keeps each section's state across
        // recompositions.
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null, tint = colors.textPrimary)
                }
                Text(customer.name, modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Opens order creation with this customer's id as a query argument.
                TextButton(onClick = { navController.navigate("create_order?customerId=${customer.id}") }) { Text("开单") }
                Box {
                    IconButton(onClick = { showMenu.value = true }) {
                        Icon(hejiPainter(R.drawable.heji_utility_more), contentDescription = "更多", tint = colors.textSecondary)
                    }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        // Export and share both take filteredOrders and filterDescription, so the
                        // report covers the period chosen on screen.
                        DropdownMenuItem(
                            text = { Text("导出报表") },
                            onClick = {
                                showMenu.value = false
                                ExportCustomerReport(filteredOrders, filterDescription, customer, reportLauncher, dateFormat, reportOrdersToExport, reportFilterToExport)()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("分享报表") },
                            onClick = {
                                showMenu.value = false
                                ShareCustomerReport(filteredOrders, filterDescription, customer, scope, context)()
                            }
                        )
                        // The VIP dialog itself is composed at the bottom of the screen while
                        // showVipSettings is true.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.customer_vip_settings)) },
                            onClick = { showMenu.value = false; ShowVipSettingsAction(showVipSettings)() }
                        )
                        DropdownMenuItem(
                            text = { Text("农事服务") },
                            onClick = { showMenu.value = false; navController.navigate("agri_services/${customer.id}") }
                        )
                    }
                }
            }
        }
        item(key = "info") {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (customer.phone.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${stringResource(R.string.customer_phone)}：${customer.phone}", modifier = Modifier.weight(1f), color = colors.textPrimary)
                            // Only digits and + are kept for dialing, so a number stored as
                            // 138-0000 is passed as 1380000.
                            TextButton(onClick = DialAction(context, customer.phone.filter { it.isDigit() || it == '+' })) { Text("拨打") }
                        }
                    }
                    if (customer.address.isNotBlank()) Text("${stringResource(R.string.customer_address)}：${customer.address}", color = colors.textSecondary, fontSize = 13.sp)
                    if (customer.notes.isNotBlank()) Text("${stringResource(R.string.customer_notes)}：${customer.notes}", color = colors.textSecondary, fontSize = 13.sp)
                    Text("类型：${customer.type}", color = colors.textSecondary, fontSize = 13.sp)
                }
            }
        }
        item(key = "filter") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only modes 0 to 2 have a chip, so no chip shows as selected while mode 3 is
                // active.
                listOf(0 to "全部", 1 to "本月", 2 to "本周").forEach { (mode, label) ->
                    FilterChip(
                        selected = filterMode.value == mode,
                        onClick = CustomerOrdersFilterModeAction(mode, filterMode),
                        label = { CustomerOrdersFilterChipLabel(label)() }
                    )
                }
                // Each date button gets the flag state of its own picker dialog, and those dialogs
                // are composed further down.
                TextButton(
                    onClick = OpenCustomerOrdersStartPickerFromButton(showStartPicker),
                    content = { CustomerOrdersStartDateButtonLabel(dateFormat, customStartDate)(this) }
                )
                Text("~", color = colors.textSecondary)
                TextButton(
                    onClick = OpenCustomerOrdersEndPicker(showEndPicker),
                    content = { CustomerOrdersEndDateButtonLabel(dateFormat, customEndDate)(this) }
                )
            }
        }
        item(key = "stats") {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceBackground
            ) {
                // OrderStatsContent receives every derived figure plus the shared image-dialog
                // states, and is invoked at once as a composable.
                OrderStatsContent(
                    isOrderStatsExpanded, colors, filteredOrders.size, totalAmount, productSummaries,
                    allRestocks, allReturns, allBatches, filteredOrders, paidAmount, unpaidAmount, refundedAmount,
                    dateTimeFormat, restockTotal, returnItemCount, imageDialogUrl, imageDialogTitle, showImageDialog,
                    deliveredBatches, totalProofs
                )()
            }
        }
        item(key = "orders_title") {
            Text(
                "${stringResource(R.string.customer_orders)}（${filteredOrders.size}）",
                modifier = Modifier.padding(horizontal = 16.dp),
                fontWeight = FontWeight.SemiBold,
                color = colors.textPrimary
            )
        }
        // Emits the order rows into this LazyColumn scope and receives the unfiltered
        // customerOrders as well as filteredOrders.
        CustomerOrdersLazyContent(filteredOrders, customerOrders, colors, {}, navController)(this)
        item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
    }

    /**
     * The picker opens on the current custom start, or with nothing selected when that is null.
     * Its confirm handler receives filterMode as well as the date state.
     */
    if (showStartPicker.value) {
        // This state is created only while the dialog is shown, so each opening starts from the
        // stored date rather than from the last unconfirmed pick.
        val state = rememberDatePickerState(initialSelectedDateMillis = customStartDate.value)
        DatePickerDialog(
            onDismissRequest = DismissCustomerOrdersStartPicker(showStartPicker),
            confirmButton = {
                TextButton(onClick = CustomerOrdersStartDateConfirm(state, customStartDate, showStartPicker, filterMode)) {
                    CustomerOrdersStartPickerOkText(colors)(this)
                }
            }
        ) { DatePicker(state = state) }
    }
    /**
     * Same pattern for the end of the range, seeded from customEndDate.
     */
    if (showEndPicker.value) {
        val state = rememberDatePickerState(initialSelectedDateMillis = customEndDate.value)
        DatePickerDialog(
            onDismissRequest = DismissCustomerOrdersEndPicker(showEndPicker),
            confirmButton = {
                TextButton(onClick = CustomerOrdersEndDateConfirm(state, customEndDate, showEndPicker, filterMode)) {
                    CustomerOrdersEndPickerOkText(colors)(this)
                }
            }
        ) { DatePicker(state = state) }
    }
    /**
     * Needs a URL as well as the flag, so a raised flag with a null URL shows nothing.
     */
    if (showImageDialog.value && imageDialogUrl.value != null) {
        AlertDialog(
            onDismissRequest = { showImageDialog.value = false },
            title = { Text(imageDialogTitle.value.orEmpty()) },
            text = { AsyncImage(model = imageDialogUrl.value, contentDescription = imageDialogTitle.value, modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) },
            confirmButton = { TextButton(onClick = { showImageDialog.value = false }) { Text(stringResource(R.string.close)) } }
        )
    }
    /**
     * Saving runs in the screen's coroutine scope, and saveCustomerVipSettings receives both the
     * saving state and the visibility state.
     */
    if (showVipSettings.value) {
        CustomerVipSettingsDialog(
            isSaving = isSavingVipSettings.value,
            onDismiss = { showVipSettings.value = false },
            onSave = { updated -> scope.launch { saveCustomerVipSettings(updated, context, isSavingVipSettings, showVipSettings) } }
        )
    }
}

/** Mode 0 all, 1 this month, 2 this week, 3 the custom range (an open end is unbounded). */
internal fun filterCustomerOrders(orders: List<Order>, mode: Int, customStart: Long?, customEnd: Long?): List<Order> {
    // The calendar starts at local midnight today; modes 1 and 2 then move its day back.
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // Modes 1 and 2 have no upper bound, so orders dated after now still pass.
    val range: LongRange? = when (mode) {
        1 -> {
            // Setting day 1 on today's midnight gives the first instant of the current month.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.timeInMillis..Long.MAX_VALUE
        }
        2 -> {
            // Moves to the locale's first day of the week within the current week, so the start
            // depends on the default locale, Sunday in some and Monday in others.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
            calendar.timeInMillis..Long.MAX_VALUE
        }
        // LongRange is inclusive at both ends. A missing start or end becomes Long.MIN_VALUE or
        // Long.MAX_VALUE, so a start of 1000 with no end tests 1000..Long.MAX_VALUE.
        3 -> (customStart ?: Long.MIN_VALUE)..(customEnd ?: Long.MAX_VALUE)
        else -> null
    }
    // Mode 0 and any mode outside 1 to 3 return the list as given.
    return if (range == null) orders else orders.filter { it.createdAt in range }
}

/** Writes the report to the share folder and hands it to the share sheet. */
internal fun shareCustomerReport(
    customer: Customer,
    scope: CoroutineScope,
    context: Context,
    orders: List<Order>,
    filterDescription: String
) {
    // The file is created in the scope's context before switching to IO for the write. The share
    // sheet or the failure toast then follows back in that context.
    scope.launch {
        // Replaces each of the characters \ / : * ? " < > | with _, so a customer named A/B gives
        // A_B_report.xlsx.
        val safeName = customer.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val file = FileShareHelper.createCacheFile(context, "${safeName}_report.xlsx")
        val ok = withContext(Dispatchers.IO) {
            ExcelUtils.exportCustomerReportToExcelFile(context, customer, orders, filterDescription, file)
        }
        // The share sheet opens only when the export reports success.
        if (ok) {
            FileShareHelper.shareFile(context, file, FileShareHelper.XLSX_MIME, "分享客户报表")
        } else {
            Toast.makeText(context, "报表生成失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * One order row, with the number and total on top, the item names and quantities joined by ，
 * below, and then the date, an optional receipt label and the status. The whole card is clickable.
 */
@Composable
internal fun CustomerOrderItem(
    order: Order,
    receiptYearInfo: ReceiptSequenceInfo?,
    colors: AppColors,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(order.orderNumber, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, color = colors.textPrimary)
                // String.format uses the default locale, so the decimal mark follows the device.
                Text("¥${String.format("%.2f", order.totalAmount)}", fontWeight = FontWeight.Bold, color = colors.primary)
            }
            // Two lines at most, with an ellipsis, so long item lists do not grow the row.
            Text(
                order.items.joinToString("，", transform = OrderItemNameQuantity),
                fontSize = 12.sp,
                color = colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row {
                // A new SimpleDateFormat is built on each composition of the row.
                Text(
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(order.createdAt)),
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp,
                    color = colors.textTertiary
                )
                // The receipt label appears only when receiptYearInfo is not null.
                receiptYearInfo?.let { Text(it.getLabel(), fontSize = 12.sp, color = colors.textTertiary) }
                Spacer(Modifier.width(8.dp))
                // Completed orders use the success color, and every other status uses warning.
                Text(order.status.displayName, fontSize = 12.sp, color = if (order.status == OrderStatus.COMPLETED) colors.success else colors.warning)
            }
        }
    }
}

/**
 * A small titled figure with an icon. The icon tint and the background come from the caller, while
 * the text colors come from AppTheme.
 */
@Composable
internal fun StatMiniCard(
    title: String,
    value: String,
    icon: ImageVector,
    iconColor: Color,
    background: Color,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = background) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = iconColor)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(title, fontSize = 11.sp, color = AppTheme.colors.textSecondary)
                Text(value, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = AppTheme.colors.textPrimary)
            }
        }
    }
}

/**
 * Two-part row: start takes the remaining width, and end keeps its natural width at the right.
 */
@Composable
private fun SummaryLine(start: String, end: String, colors: AppColors) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(start, modifier = Modifier.weight(1f), fontSize = 12.sp, color = colors.textPrimary)
        Text(end, fontSize = 12.sp, color = colors.textSecondary)
    }
}

/**
 * One line per summary, in the order given, showing quantity, unit and amount.
 */
@Composable
internal fun ProductSummaryContent(productSummaries: List<ProductSummary>, colors: AppColors) {
    Column(Modifier.padding(vertical = 4.dp)) {
        productSummaries.forEach {
            // formatQuantity drops the fraction for whole numbers, so 3.0 kg shows as 3kg and 2.5
            // as 2.50.
            SummaryLine(it.productName, "${formatQuantity(it.quantity)}${it.unit} · ¥${String.format("%.2f", it.amount)}", colors)
        }
    }
}

/**
 * Lists each restock with its time and items, then a total line that still shows ¥0.00 when the
 * list is empty.
 */
@Composable
internal fun RestockContent(allRestocks: List<RestockRecord>, restockTotal: Double, colors: AppColors, orderDateTimeFormat: SimpleDateFormat) {
    Column(Modifier.padding(vertical = 4.dp)) {
        allRestocks.forEach { record ->
            SummaryLine(
                orderDateTimeFormat.format(Date(record.createdAt)),
                record.items.joinToString("，") { "${it.productName}×${formatQuantity(it.quantity)}${it.unit}" },
                colors
            )
        }
        SummaryLine("合计", "¥${String.format("%.2f", restockTotal)}", colors)
    }
}

/**
 * Lists each return with its time and items, plus one link per proof photo. The closing line shows
 * the summed quantity passed in by the caller.
 */
@Composable
internal fun ReturnContent(
    allReturns: List<ReturnRecord>,
    returnItemCount: Double,
    colors: AppColors,
    orderDateTimeFormat: SimpleDateFormat,
    imageDialogUrl: MutableState<String?>,
    imageDialogTitle: MutableState<String?>,
    showImageDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        allReturns.forEach { record ->
            SummaryLine(
                orderDateTimeFormat.format(Date(record.createdAt)),
                record.items.joinToString("，") { "${it.productName}×${formatQuantity(it.quantity)}${it.unit}" },
                colors
            )
            // The index is shown from 1, so the first proof reads 退货凭证 1.
            record.proofs.forEachIndexed { index, proof ->
                Text(
                    "退货凭证 ${index + 1}",
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                        .clickable {
                            // The URL and title are set before the flag, so the screen-level
                            // dialog has content when it opens.
                            imageDialogUrl.value = proof.photoUrl
                            imageDialogTitle.value = "退货凭证"
                            showImageDialog.value = true
                        },
                    fontSize = 12.sp,
                    color = colors.primary
                )
            }
        }
        SummaryLine("退货件数", formatQuantity(returnItemCount), colors)
    }
}

/**
 * Delivery batches with their status and one link per photo; the last line shows delivered over
 * total batches and the photo count.
 */
@Composable
internal fun DeliveryContent(
    allBatches: List<DeliveryBatch>,
    colors: AppColors,
    deliveredBatches: Int,
    totalProofs: Int,
    imageDialogUrl: MutableState<String?>,
    imageDialogTitle: MutableState<String?>,
    showImageDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        allBatches.forEach { batch ->
            SummaryLine("第${batch.batchNumber}批", batch.deliveryStatus.name, colors)
            batch.deliveryProofs.forEachIndexed { index, proof ->
                Text(
                    "送达照片 ${index + 1}",
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                        .clickable {
                            imageDialogUrl.value = proof.photoUrl
                            imageDialogTitle.value = "送达照片"
                            showImageDialog.value = true
                        },
                    fontSize = 12.sp,
                    color = colors.primary
                )
            }
        }
        SummaryLine("已送达 $deliveredBatches/${allBatches.size} 批", "照片 $totalProofs 张", colors)
    }
}

/**
 * One link per paper receipt. A blank description falls back to a numbered label, so the second
 * receipt reads 票据 2.
 */
@Composable
internal fun PaperReceiptContent(
    allPaperReceipts: List<PaperReceipt>,
    colors: AppColors,
    imageDialogUrl: MutableState<String?>,
    imageDialogTitle: MutableState<String?>,
    showImageDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(vertical = 4.dp)) {
        allPaperReceipts.forEachIndexed { index, receipt ->
            Text(
                receipt.description.ifBlank { "票据 ${index + 1}" },
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .clickable {
                        // Receipts supply photoUri, while returns and deliveries supply photoUrl;
                        // both feed the same dialog state.
                        imageDialogUrl.value = receipt.photoUri
                        imageDialogTitle.value = "票据"
                        showImageDialog.value = true
                    },
                fontSize = 12.sp,
                color = colors.primary
            )
        }
    }
}

/**
 * Whole values print with no decimals, so 4.0 gives 4; any other value gets two decimals, so 1.25
 * gives 1.25 and 0.333 gives 0.33.
 */
private fun formatQuantity(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format("%.2f", value)

/** VIP levels' rates in percent (95 = 九五折), and the switch that turns the discount on. */
@Composable
internal fun CustomerVipSettingsDialog(
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (CustomerVipSettings) -> Unit
) {
    val colors = AppTheme.colors
    val settings by CustomerVipSettingsRepository.settings.collectAsState()
    // Both local copies are keyed on settings, so any new settings value, such as one loaded by
    // refresh, replaces unsaved edits.
    val enabled = remember(settings) { mutableStateOf(settings.enabled) }
    val rates = listOf(settings.vip1Rate, settings.vip2Rate, settings.vip3Rate)
    // Stored rates are fractions and are shown as percent text, so a rate of 0.5 is shown as 50.
    val rateTexts = remember(settings) { rates.map { mutableStateOf(formatQuantity(it * 100)) } }
    // The text is parsed back to a fraction on every composition: 95 becomes 0.95, while empty or
    // non-numeric text becomes null.
    val parsed = rateTexts.map { it.value.toDoubleOrNull()?.div(100) }
    // Each rate must lie in (0, 1]: 0 and 120 are rejected, while 100 (no discount) is accepted.
    // This is checked even with the switch off, and the save button is enabled only when valid, so
    // the non-null assertions in onSave hold.
    val valid = parsed.all { it != null && it > 0.0 && it <= 1.0 }
    // Runs once each time the dialog enters composition.
    LaunchedEffect(Unit) { CustomerVipSettingsRepository.refresh() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.customer_vip_settings)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.customer_vip_settings_subtitle), fontSize = 12.sp, color = colors.textSecondary)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("启用VIP折扣", modifier = Modifier.weight(1f))
                    Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
                }
                rateTexts.forEachIndexed { index, text ->
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        label = { Text("VIP${index + 1}") },
                        placeholder = { Text(stringResource(R.string.customer_vip_rate_example)) },
                        singleLine = true,
                        enabled = enabled.value
                    )
                }
                // All three fields share this one error line.
                if (!valid) Text(stringResource(R.string.customer_vip_rate_invalid), color = colors.error, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(settings.copy(enabled = enabled.value, vip1Rate = parsed[0]!!, vip2Rate = parsed[1]!!, vip3Rate = parsed[2]!!))
                },
                enabled = valid && !isSaving
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
