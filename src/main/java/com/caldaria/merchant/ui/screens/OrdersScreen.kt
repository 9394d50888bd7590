/*
 * Renders the merchant order list as a Compose screen. Orders are read from OrderRepository into a
 * local state, narrowed by status, search text and a time window, and shown as cards; a long press
 * on a card starts a multi-selection. The orders state is reread from the repository in several
 * cases: when OrderRepository.dataVersion changes, when the lifecycle resumes, when the route
 * returns to the orders destination, and when the create, backup and receipt dialogs report
 * changes. The selection drives the bottom bar, the weight dialog, the print dialog and the delete
 * dialog. Dialog visibility lives in boolean MutableState flags, and the top-level helpers below
 * take those MutableState holders so they can change the screen's state from outside the
 * composable.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.ui.components.CreateOrderDialog
import com.caldaria.merchant.ui.components.OrderBackupRestoreDialog
import com.caldaria.merchant.ui.components.PaperReceiptViewer
import com.caldaria.merchant.ui.components.ReceiptYearSettingsDialog
import com.caldaria.merchant.ui.components.TwoPaneContainer
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.navigation.Screen
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.utils.ReceiptYearCalculator
import com.caldaria.merchant.utils.ReceiptYearSettingsStore
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 订单列表页
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun OrdersScreen(
    navController: NavController? = null,
    onNavigateToDetail: (String) -> Unit = { orderId -> navController?.navigate("order_detail/$orderId") },
    initialStatusFilter: String? = null
) {
    val colors = AppTheme.colors
    val isDarkTheme = LocalIsDarkTheme.current
    val context = LocalContext.current
    val view = LocalView.current
    // Coroutines started from click handlers below, such as the receipt-year save and the print
    // jobs, run in this scope. The scope is cancelled when OrdersScreen leaves the composition,
    // and any job still running in it is cancelled with it.
    val scope = rememberCoroutineScope()

    // 多语言字符串
    val strMultiSelectEntered = stringResource(R.string.orders_multi_select_entered)
    // Strings are resolved up front because stringResource is composable. It cannot be called
    // inside click lambdas or inside the plain helper functions that receive these strings as
    // parameters.
    val strSelectToPrint = stringResource(R.string.orders_select_to_print)
    val strCreateFailed = stringResource(R.string.orders_create_failed)
    val strPrintPreparing = stringResource(R.string.print_preparing)
    val strPrintFailed = stringResource(R.string.print_failed)
    val strSuccess = stringResource(R.string.success)

    // 获取订单数据
    val orders = remember { mutableStateOf(OrderRepository.getAllOrders()) }

    // 监听数据版本变化 | Listen to data version changes
    val dataVersion by OrderRepository.dataVersion.collectAsState()

    // 筛选和搜索状态
    val selectedStatus = rememberSaveable {
        // An initialStatusFilter that names no OrderStatus constant makes valueOf throw, and
        // runCatching turns that into null, meaning no status filter. For example, "foo" gives
        // null, while an exact constant name gives that constant.
        mutableStateOf<OrderStatus?>(
            initialStatusFilter?.let { value ->
                runCatching { OrderStatus.valueOf(value) }.getOrNull()
            }
        )
    }
    // Runs on first composition and again whenever initialStatusFilter changes, so arriving with a
    // new argument replaces whatever status the user had picked. A null or blank argument resets
    // to all statuses.
    LaunchedEffect(initialStatusFilter) {
        selectedStatus.value = initialStatusFilter?.takeIf { it.isNotBlank() }?.let { value ->
            runCatching { OrderStatus.valueOf(value) }.getOrNull()
        }
    }
    // rememberSaveable keeps the query, the status, the time mode and the custom range across
    // configuration changes. The flags that use plain remember go back to their defaults.
    val searchQuery = rememberSaveable { mutableStateOf("") }

    // 新建订单对话框状态
    val showCreateOrderDialog = remember { mutableStateOf(false) }

    // 年度票据设置对话框状态
    val showReceiptYearSettings = remember { mutableStateOf(false) }

    // 权限：店长可修改票据年度设置，普通员工只读
    val canEditReceiptYear = remember { mutableStateOf(false) }

    // 当前票据年度设置
    val receiptYearSettings = ReceiptYearSettingsStore.current
    val receiptSequenceMap = remember(orders.value, receiptYearSettings) {
        ReceiptYearCalculator.calculate(orders.value, receiptYearSettings)
    }

    // The permission lookup runs once per entry into the composition. If there is no current user
    // id, or getMemberByUserId fails so that getOrNull gives null, canEditReceiptYear stays false.
    LaunchedEffect(Unit) {
        // 权限判断（仅决定是否可修改）
        val userId = MerchantApplication.currentUserId
        if (userId != null) {
            val repo = ShopMemberRepository()
            val member = repo.getMemberByUserId(userId).getOrNull()
            canEditReceiptYear.value = member?.isManager() ?: false
        }
    }

    // 拉取最新订单（初始化时运行一次）
    LaunchedEffect(Unit) {
        // The remote pull is skipped entirely when the API is not configured.
        if (ApiConfig.isConfigured()) {
            ApiSyncService.pullOrdersOnly()
        }
    }

    // 数据版本变化时重新读取订单
    LaunchedEffect(dataVersion) {
        // Runs at first composition and again each time the repository bumps dataVersion. Each run
        // replaces the list with a fresh read, which is a remember key of filteredOrders and makes
        // the filters run again.
        orders.value = OrderRepository.getAllOrders()
    }

    // 多选模式状态
    val isMultiSelectMode = remember { mutableStateOf(false) }

    // 多选状态管理
    val selectedOrders = remember { mutableStateOf<Set<String>>(emptySet()) }

    // 删除确认对话框状态
    val showDeleteDialog = remember { mutableStateOf(false) }
    // When non-null, the delete dialog's message names this single order instead of using the
    // selected-order count.
    val orderToDelete = remember { mutableStateOf<Order?>(null) }

    // Controls the time filter dialog. Picking a preset or pressing Apply both clear it.
    val showTimeFilterDialog = remember { mutableStateOf(false) }

    // 时间筛选模式
    // 0=全部, 1=今天, 2=本周, 3=本月, 4=自定义范围
    val timeFilterMode = rememberSaveable { mutableStateOf(0) }

    // 自定义日期范围（Unix毫秒时间戳）
    val customStartDate = rememberSaveable { mutableStateOf<Long?>(null) }
    // Both custom bounds are epoch milliseconds produced by the date picker handlers below. In the
    // filter, a null start reads as 0 and a null end reads as the current time.
    val customEndDate = rememberSaveable { mutableStateOf<Long?>(null) }

    // 日期格式化工具
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }

    val showImportExportDialog = remember { mutableStateOf(false) }
    // Set by the print actions and cleared by the print dialog's dismiss. The print jobs are also
    // handed this flag, together with the multi-select state.
    val showPrintDialog = remember { mutableStateOf(false) }

    // 纸质票据查看对话框状态
    val showReceiptViewer = remember { mutableStateOf(false) }
    // The order shown in the paper receipt viewer. A card's receipt button sets it together with
    // showReceiptViewer, and it is left in place when the viewer closes.
    val selectedOrderForReceipt = remember { mutableStateOf<Order?>(null) }

    /**
     * 计算总重量
     */
    fun calculateTotalWeight(): Pair<Double, String> {
        // Sums product weight times quantity over every item of every selected order. Orders and
        // products are read from the repositories at call time, not taken from the displayed list.
        var totalWeight = 0.0
        // Selected ids whose order no longer exists in OrderRepository are dropped by mapNotNull.
        val selectedOrdersList = selectedOrders.value.mapNotNull { OrderRepository.getOrderById(it) }
        selectedOrdersList.forEach { order ->
            order.items.forEach { orderItem ->
                val product = ProductRepository.getProductById(orderItem.productId)
                // Items whose product is missing or has a null weight add nothing to the total.
                product?.weight?.let {
                    totalWeight += it * orderItem.quantity
                }
            }
        }

        // Totals of 1000 or more are divided by 1000 and labeled 吨; smaller totals keep the 千克
        // label. Example: weight 25 times 60 units gives 1500, which becomes (1.5, 吨), while 850
        // stays (850.0, 千克).
        return if (totalWeight >= 1000) {
            Pair(totalWeight / 1000, "吨")
        } else {
            Pair(totalWeight, "千克")
        }
    }

    /**
     * 计算剩余重量
     */
    fun calculateRemainingWeight(): Pair<Double, String> {
        // Same walk as calculateTotalWeight, but each item's quantity is replaced by what
        // DeliveryRepository reports as still remaining for that item id.
        var totalRemaining = 0.0
        val selectedOrdersList = selectedOrders.value.mapNotNull { OrderRepository.getOrderById(it) }
        selectedOrdersList.forEach { order ->
            order.items.forEach { orderItem ->
                val remaining = DeliveryRepository.getRemainingQuantityForOrderItem(orderItem.id)
                // Items with zero or negative remaining are skipped, so a fully delivered item
                // adds nothing. Example: remaining 4 at weight 50 adds 200.
                if (remaining > 0) {
                    val product = ProductRepository.getProductById(orderItem.productId)
                    product?.weight?.let {
                        totalRemaining += it * remaining
                    }
                }
            }
        }

        // Same 1000 threshold and unit switch as the total weight.
        return if (totalRemaining >= 1000) {
            Pair(totalRemaining / 1000, "吨")
        } else {
            Pair(totalRemaining, "千克")
        }
    }

    // 对话框状态
    val showWeightCalcDialog = remember { mutableStateOf(false) }

    // 自定义称重计算结果
    val calculatedWeight = remember { mutableStateOf<Pair<Double, String>?>(null) }

    // 剩余重量显示状态
    val showRemainingWeight = remember { mutableStateOf(false) }

    // While true, a progress spinner is drawn between the toolbars and the list.
    val isLoading = remember { mutableStateOf(false) }

    // 刷新数据
    fun refreshData() {
        // A synchronous reread of the repository. Assigning a new list changes a remember key of
        // filteredOrders, so the filters run again.
        orders.value = OrderRepository.getAllOrders()
    }

    /**
     * 取消多选模式
     */
    fun cancelMultiSelectMode() {
        // Clearing the selection also hides the bottom action bar, which needs both multi-select
        // mode and a non-empty selection to show.
        isMultiSelectMode.value = false
        selectedOrders.value = emptySet()
    }

    /**
     * 处理订单选择
     */
    fun handleOrderSelection(orderId: String) = handleOrderSelection(selectedOrders, isMultiSelectMode, orderId)

    /**
     * 启动多选模式
     */
    fun activateMultiSelectMode() = activateMultiSelectMode(context, strMultiSelectEntered, isMultiSelectMode)

    // 监听生命周期 - 每次返回此页面时重新加载数据
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose removes the
    // observer so it does not outlive this composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // ON_RESUME also fires when coming back from another activity, not only from
                // in-app navigation, so this covers returns that the route check below does not
                // see.
                refreshData()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 页面进入时刷新数据（双重保障）
    // 获取当前路由，当返回此页面时重新加载数据
    val navBackStackEntry = navController?.currentBackStackEntryAsState()?.value
    // Null when no NavController is passed. In that case currentRoute is null and the route-based
    // refresh below does nothing.
    val currentRoute = navBackStackEntry?.destination?.route

    // Restarts on each route change. A new route, or leaving the composition, cancels the pending
    // delay, so the second refresh is then skipped.
    LaunchedEffect(currentRoute) {
        // 回到订单页时刷新
        if (currentRoute?.substringBefore("?") == Screen.Orders.route) {
            // substringBefore drops query arguments, so a route like "x?status=A" compares as "x".
            // A route without '?' is kept whole.
            refreshData()
            // 延迟后再次刷新
            delay(1500)
            // A second read 1500 ms after arriving picks up repository changes written within that
            // window.
            refreshData()
        }
    }

    // 自定义时间范围标签
    if (timeFilterMode.value == 4) {
        val startLabel = customStartDate.value?.let { dateFormat.format(Date(it)) } ?: "?"
        val endLabel = customEndDate.value?.let { dateFormat.format(Date(it)) } ?: "?"
        val customRangeLabel = "$startLabel ~ $endLabel"
    }

    // 计算筛选后的订单列表
    val filteredOrders = remember(orders.value, selectedStatus.value, searchQuery.value, timeFilterMode.value, customStartDate.value, customEndDate.value) {
        // Recomputed only when a remember key changes: the order list, the status, the query, the
        // time mode or either custom bound. The steps run in the order status, search, time, and
        // each one narrows the previous result.
        var result = orders.value

        // 状态筛选
        selectedStatus.value?.let { status ->
            result = result.filter { it.status == status }
        }

        // 搜索筛选
        if (searchQuery.value.isNotEmpty()) {
            // Case-insensitive substring match on customer name, order number or address. A match
            // in any one of them keeps the order.
            result = result.filter {
                it.customerName.contains(searchQuery.value, ignoreCase = true) ||
                it.orderNumber.contains(searchQuery.value, ignoreCase = true) ||
                it.address.contains(searchQuery.value, ignoreCase = true)
            }
        }

        // 时间筛选（根据模式过滤）
        // mode=0: 全部 -> 不过滤
        // mode=1: 今天 -> 从今天00:00到现在
        // mode=2: 本周 -> 过滤本周
        // mode=3: 本月 -> 过滤本月
        // mode=4: 自定义 -> 过滤用户指定的开始和结束时间
        if (timeFilterMode.value > 0) {
            // The clock is read only when this block runs, so the upper bound of a preset window
            // stays at that moment until a key changes. The Calendar starts at now in the default
            // time zone and locale.
            val currentTime = System.currentTimeMillis()
            val calendar = Calendar.getInstance()

            val (startTime, endTime) = when (timeFilterMode.value) {
                1 -> {
                    // 今天：从今天00:00到现在
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    val start = calendar.timeInMillis
                    Pair(start, currentTime)
                }
                // Moves the calendar to the locale's first day of the current week before zeroing
                // the hour, minute and second.
                2 -> {
                    // 本周：从本周第一天00:00到现在
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    val start = calendar.timeInMillis
                    Pair(start, currentTime)
                }
                // Day 1 of the current month, with hour, minute and second set to zero.
                3 -> {
                    // 本月：从本月1号00:00到现在
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    val start = calendar.timeInMillis
                    Pair(start, currentTime)
                }
                4 -> {
                    // 自定义：使用用户选择的开始和结束时间戳
                    val start = customStartDate.value ?: 0L
                    val end = customEndDate.value ?: currentTime
                    Pair(start, end)
                }
                else -> Pair(0L, currentTime)
            }

            // The range is inclusive at both ends, and a start later than the end matches nothing.
            // Example: a today window from 00:00:00 to 14:30 keeps an order created at 09:00 and
            // drops one created at 23:00 yesterday.
            result = result.filter {
                it.createdAt in startTime..endTime
            }
        }

        result
    }

    // Holds the order meant for the right-hand detail pane. It is passed to
    // SelectedOrderDetailContent together with the NavController.
    val selectedOrder = remember { mutableStateOf<Order?>(null) }

    val useTwoPane = LayoutUtils.shouldUseTwoPane()

    // bottomBar holds the floating selection bar. Only the bottom part of paddingValues is applied
    // to the content, so the list stops above that bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            // 多选操作栏
            if (isMultiSelectMode.value && selectedOrders.value.isNotEmpty()) {
                // Shown only while multi-select mode is on and at least one order is selected.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = colors.cardBackground.copy(alpha = 0.98f),
                    tonalElevation = 0.dp,
                    shadowElevation = 14.dp,
                    border = BorderStroke(1.dp, colors.cardBorder.copy(alpha = 0.75f))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "已选 ${selectedOrders.value.size} 单",
                            modifier = Modifier.weight(1f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Computes the weight for whichever view the dialog last showed, total or
                        // remaining, before opening it. That way the dialog's non-null check
                        // passes on the first frame.
                        TextButton(onClick = {
                            calculatedWeight.value = if (showRemainingWeight.value) {
                                calculateRemainingWeight()
                            } else {
                                calculateTotalWeight()
                            }
                            showWeightCalcDialog.value = true
                        }) {
                            Text("重量")
                        }
                        // The handler is built from the context, the 'select to print' message,
                        // the selection and the print-dialog flag. These are the same inputs
                        // printSelectedOrders takes.
                        TextButton(onClick = PrintSelectedOrdersAction(context, strSelectToPrint, selectedOrders, showPrintDialog)) {
                            Text("打印")
                        }
                        TextButton(onClick = { cancelMultiSelectMode() }) {
                            Text("取消")
                        }
                    }
                }
            }
        }
    ) { paddingValues ->
        TwoPaneContainer(
            Modifier.padding(bottom = paddingValues.calculateBottomPadding()),
            false,
            {
                // 左侧：订单列表
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "订单",
                            modifier = Modifier.weight(1f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = colors.textPrimary
                        )
                        // The create handler is built from the view, the NavController, the
                        // context and the create-failed message.
                        TextButton(onClick = CreateOrderAction(view, navController, context, strCreateFailed)) {
                            Text(stringResource(R.string.home_quick_create_order), color = colors.primary)
                        }
                        // Opens the time filter dialog. Its draft dates and pickers are remembered
                        // inside the dialog block.
                        TextButton(onClick = { showTimeFilterDialog.value = true }) {
                            Text("时间", color = colors.primary)
                        }
                        // Opens the receipt-year settings dialog, which receives
                        // canEditReceiptYear as its canEdit argument.
                        TextButton(onClick = { showReceiptYearSettings.value = true }) {
                            Text("票据年度", color = colors.primary)
                        }
                        TextButton(onClick = { showImportExportDialog.value = true }) {
                            Text("备份", color = colors.primary)
                        }
                    }

                    // Each keystroke changes searchQuery, which is a remember key of
                    // filteredOrders, so the list is filtered again on every change.
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        singleLine = true,
                        placeholder = { Text("搜索客户、订单号或地址") }
                    )

                    // 状态筛选
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 8.dp)
                    ) {
                        // A null status means no status filter. The active chip is drawn in the
                        // primary color.
                        TextButton(onClick = { selectedStatus.value = null }) {
                            Text(
                                text = "全部",
                                color = if (selectedStatus.value == null) colors.primary else colors.textPrimary
                            )
                        }
                        // One chip per OrderStatus constant, in declaration order, each labeled
                        // with the constant's name.
                        OrderStatus.values().forEach { status ->
                            TextButton(onClick = { selectedStatus.value = status }) {
                                Text(
                                    text = status.name,
                                    color = if (selectedStatus.value == status) colors.primary else colors.textPrimary
                                )
                            }
                        }
                    }

                    // This inline toolbar depends only on the mode flag. The bottom bar, by
                    // contrast, also needs a non-empty selection.
                    if (isMultiSelectMode.value) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "已选 ${selectedOrders.value.size} 单",
                                modifier = Modifier.weight(1f),
                                color = colors.textPrimary
                            )
                            TextButton(onClick = PrintSelectedOrdersAction(context, strSelectToPrint, selectedOrders, showPrintDialog)) {
                                Text("打印", color = colors.primary)
                            }
                            // The delete confirmation opens only when at least one id is selected.
                            TextButton(onClick = {
                                if (selectedOrders.value.isNotEmpty()) {
                                    showDeleteDialog.value = true
                                }
                            }) {
                                Text("删除", color = colors.error)
                            }
                            TextButton(onClick = { cancelMultiSelectMode() }) {
                                Text("取消", color = colors.textPrimary)
                            }
                        }
                    }

                    if (isLoading.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = colors.primary)
                        }
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by order id, so Compose ties each item's state to its
                        // order rather than to its position when the filtered list changes.
                        items(filteredOrders, key = { it.id }) { order ->
                            val isSelected = selectedOrders.value.contains(order.id)
                            // combinedClickable separates tap from long press. Its onClick comes
                            // from OrderClickAction, built from the order, the NavController, the
                            // mode flag and the selection.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .combinedClickable(
                                        onClick = OrderClickAction(order, navController, isMultiSelectMode, selectedOrders),
                                        onLongClick = {
                                            if (!isMultiSelectMode.value) {
                                                // The first long press enters multi-select mode,
                                                // with vibration and a toast, and then falls through
                                                // to toggle this order, so the pressed order becomes
                                                // the first selection. The local wrappers pass this
                                                // screen's state to the top-level helpers of the
                                                // same name.
                                                activateMultiSelectMode()
                                            } else {
                                                // When already in multi-select mode, a long press
                                                // only gives haptic feedback before toggling the
                                                // order.
                                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                            }
                                            handleOrderSelection(order.id)
                                        }
                                    ),
                                shape = RoundedCornerShape(16.dp),
                                color = if (isSelected) colors.primary.copy(alpha = 0.1f) else colors.cardBackground,
                                border = BorderStroke(1.dp, colors.cardBorder)
                            ) {
                                Row(
                                    modifier = Modifier.padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = order.orderNumber,
                                            fontWeight = FontWeight.Bold,
                                            color = colors.textPrimary
                                        )
                                        Text(
                                            text = order.customerName,
                                            fontSize = 13.sp,
                                            color = colors.textPrimary
                                        )
                                        Text(
                                            text = order.address,
                                            fontSize = 12.sp,
                                            color = colors.textPrimary.copy(alpha = 0.6f)
                                        )
                                    }
                                    // Opens the paper receipt viewer for this order and leaves the
                                    // selection unchanged.
                                    TextButton(onClick = {
                                        selectedOrderForReceipt.value = order
                                        showReceiptViewer.value = true
                                    }) {
                                        Text("票据", color = colors.primary)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            {
                // 右侧：订单详情（双栏模式）
                SelectedOrderDetailContent(navController, selectedOrder).Content()
            }
        )
    }

    // 删除确认对话框
    if (showDeleteDialog.value) {
        // Shown while showDeleteDialog is set. Confirming runs ConfirmDeleteAction with the scope,
        // the success text, the pending single order, the orders state, the dialog flag, the
        // selection and the mode flag.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text(appString(R.string.auto_l10n_6568e2924184)) },
            text = {
                val orderToDel = orderToDelete.value
                val deleteMessage = when {
                    // A pending single order takes priority over the selection count.
                    orderToDel != null -> {
                        appString(R.string.auto_l10n_bfa55514cbef, orderToDel.orderNumber)
                    }
                    selectedOrders.value.isNotEmpty() -> {
                        // The localized template is filled with the number of selected ids.
                        String.format(stringResource(R.string.orders_confirm_delete_msg), selectedOrders.value.size)
                    }
                    else -> ""
                }
                Text(deleteMessage)
            },
            confirmButton = {
                Button(
                    onClick = ConfirmDeleteAction(
                        scope, context, strSuccess, orderToDelete, orders, showDeleteDialog, selectedOrders, isMultiSelectMode
                    ),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.error)
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) {
                    Text(appString(R.string.auto_l10n_a1d6c08102f3))
                }
            }
        )
    }

    // The null check in this condition means the !! on the next line cannot throw.
    if (showWeightCalcDialog.value && calculatedWeight.value != null) {
        val (weight, unit) = calculatedWeight.value!!
        Dialog(onDismissRequest = { showWeightCalcDialog.value = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(28.dp),
                color = Color.White,
                shadowElevation = 16.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 顶部图标和标题
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFF8BE277).copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_reference_data),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color(0xFF8BE277)
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // The caption follows showRemainingWeight, which keeps its value between
                    // openings of the dialog.
                    Text(
                        text = if (showRemainingWeight.value) "剩余重量" else "重量合计",
                        fontSize = 13.sp,
                        color = Color(0xFF9CA3AF),
                        letterSpacing = 2.sp
                    )

                    // 重量值
                    Row(
                        modifier = Modifier.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Shows one decimal using the default locale. For example, (1.5, 吨) reads
                        // "1.5 吨" and (850.0, 千克) reads "850.0 千克".
                        Text(
                            text = String.format("%.1f", weight),
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF181110),
                            letterSpacing = (-1).sp
                        )
                        Text(
                            text = " $unit",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFF9CA3AF)
                        )
                    }

                    // 切换总重量 / 剩余重量
                    TextButton(onClick = {
                        showRemainingWeight.value = !showRemainingWeight.value
                        calculatedWeight.value = if (showRemainingWeight.value) {
                            // The flag is flipped first, so its new value decides which total is
                            // computed and shown.
                            calculateRemainingWeight()
                        } else {
                            calculateTotalWeight()
                        }
                    }) {
                        Text(
                            text = if (showRemainingWeight.value) "显示总重量" else "显示剩余重量",
                            fontSize = 13.sp,
                            color = Color(0xFF181110)
                        )
                    }

                    // 确认按钮
                    Button(
                        onClick = { showWeightCalcDialog.value = false },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF171212)),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(40.dp)
                    ) {
                        Text(
                            text = "准确完成",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // 取消按钮
                    TextButton(
                        onClick = { showWeightCalcDialog.value = false }
                    ) {
                        Text(
                            text = "取消",
                            fontSize = 13.sp,
                            color = Color(0xFF9CA3AF)
                        )
                    }
                }
            }
        }
    }

    // ── 对话框 ────────────────────────────────────────────────────────────────

    if (showCreateOrderDialog.value) {
        // onOrderCreated rereads the repository before closing, so the new order appears in the
        // list straight away.
        CreateOrderDialog(
            onDismiss = { showCreateOrderDialog.value = false },
            onOrderCreated = {
                refreshData()
                showCreateOrderDialog.value = false
            }
        )
    }

    // The draft dates and picker flags are remembered inside this block, so they are dropped when
    // the dialog closes. On the next opening the drafts start again from the committed custom
    // range.
    if (showTimeFilterDialog.value) {
        val showCustomStartPicker = remember { mutableStateOf(false) }
        val showCustomEndPicker = remember { mutableStateOf(false) }
        val tempStartDate = remember { mutableStateOf(customStartDate.value) }
        val tempEndDate = remember { mutableStateOf(customEndDate.value) }

        // 自定义开始日期选择器
        if (showCustomStartPicker.value) {
            // Material3's DatePicker works with UTC-midnight milliseconds, so the zone offset is
            // added to the stored instant so that the picker marks the same calendar date.
            // Example: in UTC+8, local midnight is 8 hours before UTC midnight, so adding
            // 28,800,000 ms lands on the picker's value.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = tempStartDate.value?.let { it + TimeZone.getDefault().getOffset(it) } ?: System.currentTimeMillis()
            )
            // On confirm the offset is subtracted again, which turns the picker's UTC midnight
            // into the local midnight of the chosen day. An empty selection stores null and keeps
            // Apply disabled.
            DatePickerDialog(
                onDismissRequest = { showCustomStartPicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        tempStartDate.value = datePickerState.selectedDateMillis?.let { it - TimeZone.getDefault().getOffset(it) }
                        showCustomStartPicker.value = false
                    }) {
                        Text(appString(R.string.auto_l10n_a1d6c08102f3), color = colors.primary)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCustomStartPicker.value = false }) {
                        Text(appString(R.string.auto_l10n_a9cbb33805cf))
                    }
                }
            ) {
                DatePicker(state = datePickerState)
            }
        }

        // 自定义结束日期选择器
        if (showCustomEndPicker.value) {
            // Uses the same offset shift as the start picker. The confirm handler comes from
            // SelectEndOfDayAction, built from the picker state, the draft end date and this
            // picker's flag.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = tempEndDate.value?.let { it + TimeZone.getDefault().getOffset(it) } ?: System.currentTimeMillis()
            )
            DatePickerDialog(
                onDismissRequest = { showCustomEndPicker.value = false },
                confirmButton = {
                    TextButton(onClick = SelectEndOfDayAction(datePickerState, tempEndDate, showCustomEndPicker)) {
                        Text(appString(R.string.auto_l10n_a1d6c08102f3), color = colors.primary)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCustomEndPicker.value = false }) {
                        Text(appString(R.string.auto_l10n_a9cbb33805cf))
                    }
                }
            ) {
                DatePicker(state = datePickerState)
            }
        }

        // 时间筛选对话框
        Dialog(onDismissRequest = { showTimeFilterDialog.value = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(28.dp),
                color = colors.cardBackground,
                tonalElevation = 8.dp
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    // 标题
                    Text(
                        text = "时间筛选",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Each preset sets its mode and closes the dialog without touching the custom
                    // dates, so the last committed range is still there on reopening.
                    RegionSelectionItem(
                        name = "全部",
                        isSelected = timeFilterMode.value == 0,
                        onClick = {
                            timeFilterMode.value = 0
                            showTimeFilterDialog.value = false
                        }
                    )
                    RegionSelectionItem(
                        name = "今天",
                        isSelected = timeFilterMode.value == 1,
                        onClick = {
                            timeFilterMode.value = 1
                            showTimeFilterDialog.value = false
                        }
                    )
                    RegionSelectionItem(
                        name = "本周",
                        isSelected = timeFilterMode.value == 2,
                        onClick = {
                            timeFilterMode.value = 2
                            showTimeFilterDialog.value = false
                        }
                    )
                    RegionSelectionItem(
                        name = "本月",
                        isSelected = timeFilterMode.value == 3,
                        onClick = {
                            timeFilterMode.value = 3
                            showTimeFilterDialog.value = false
                        }
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // 自定义范围
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // These labels show the draft dates, which replace the committed ones only
                        // when Apply is pressed.
                        TextButton(onClick = { showCustomStartPicker.value = true }) {
                            Text(
                                text = tempStartDate.value?.let { dateFormat.format(Date(it)) } ?: "开始日期",
                                color = colors.primary
                            )
                        }
                        Text(text = "~", color = colors.textPrimary)
                        TextButton(onClick = { showCustomEndPicker.value = true }) {
                            Text(
                                text = tempEndDate.value?.let { dateFormat.format(Date(it)) } ?: "结束日期",
                                color = colors.primary
                            )
                        }
                    }

                    // Copies both drafts and switches to mode 4 in one click, and is enabled only
                    // when both drafts are set. A start later than the end is accepted and
                    // produces an empty list through the filter's range test.
                    Button(
                        onClick = {
                            customStartDate.value = tempStartDate.value
                            customEndDate.value = tempEndDate.value
                            timeFilterMode.value = 4
                            showTimeFilterDialog.value = false
                        },
                        enabled = tempStartDate.value != null && tempEndDate.value != null,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("应用")
                    }
                }
            }
        }
    }

    // onRestored rereads the repository so restored orders show up in the list.
    if (showImportExportDialog.value) {
        OrderBackupRestoreDialog(
            onDismiss  = { showImportExportDialog.value = false },
            onRestored = { refreshData() }
        )
    }

    if (showReceiptYearSettings.value) {
        // Receives the stored settings and the permission flag loaded on entry. The save callback
        // checks for a shop before launching the update.
        ReceiptYearSettingsDialog(
            canEdit = canEditReceiptYear.value,
            current = ReceiptYearSettingsStore.current,
            onDismiss = { showReceiptYearSettings.value = false },
            onSave = { startMonth, startDay ->
                val shopId = MerchantApplication.currentShopId
                if (shopId == null) {
                    // Without a current shop the save stops here with a toast, and the dialog
                    // stays open because its flag is left set.
                    Toast.makeText(context, appString(R.string.auto_l10n_9f123a68a804), Toast.LENGTH_SHORT).show()
                    return@ReceiptYearSettingsDialog
                }
                scope.launch {
                    // The update runs in the screen scope and receives the shop id, the chosen
                    // month and day, the context and the dialog flag.
                    updateReceiptYearSettingsJob(shopId, startMonth, startDay, context, showReceiptYearSettings)
                }
            }
        )
    }

    if (showPrintDialog.value) {
        // Resolved on each recomposition of this block. Both print options use the list as it
        // stood when their lambdas were created, and ids with no order left in the repository are
        // dropped.
        val selectedOrdersList = selectedOrders.value.mapNotNull { OrderRepository.getOrderById(it) }
        Dialog(onDismissRequest = { showPrintDialog.value = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(28.dp),
                color = Color.White,
                shadowElevation = 16.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    Text(
                        text = strPrintPreparing,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        color = Color(0xFF181110), letterSpacing = 1.sp
                    )
                    // Aether 打印选项
                    MetaAetherPrintOption(
                        iconRes = R.drawable.ic_nav_product_detail_v2,
                        title = appString(R.string.auto_l10n_dbaaabe2da67),
                        subtitle = appString(R.string.auto_l10n_15a8e7e00cd2)
                    ) {
                        // Orders deleted since they were selected are left out; an empty list is
                        // reported as a print failure.
                        scope.launch {
                            if (selectedOrdersList.isEmpty()) {
                                Toast.makeText(context, strPrintFailed, Toast.LENGTH_SHORT).show()
                            } else {
                                printOrdersJob(context, strPrintPreparing, selectedOrdersList, strPrintFailed, showPrintDialog, isMultiSelectMode, selectedOrders)
                            }
                        }
                    }
                    MetaAetherPrintOption(
                        iconRes = R.drawable.img_orders_summary_tags,
                        title = appString(R.string.auto_l10n_a99ec1c74314),
                        subtitle = appString(R.string.auto_l10n_534e9edef7a7)
                    ) {
                        // Same empty check as the first option, then the separate-print job with
                        // the same arguments.
                        scope.launch {
                            if (selectedOrdersList.isEmpty()) {
                                Toast.makeText(context, strPrintFailed, Toast.LENGTH_SHORT).show()
                            } else {
                                printSeparateOrdersJob(context, strPrintPreparing, selectedOrdersList, strPrintFailed, showPrintDialog, isMultiSelectMode, selectedOrders)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── 纸质票据查看对话框 ────────────────────────────────────────────────────
    if (showReceiptViewer.value && selectedOrderForReceipt.value != null) {
        // The null check in the condition means the !! on the order cannot throw.
        // onReceiptsUpdated rereads the repository so the list reflects the receipt changes.
        PaperReceiptViewer(
            order = selectedOrderForReceipt.value!!,
            onDismiss = { showReceiptViewer.value = false },
            onReceiptsUpdated = {
                // 票据更新后刷新订单列表
                refreshData()
            }
        )
    }
}


/**
 * 处理订单选择
 */
internal fun handleOrderSelection(selectedOrders: MutableState<Set<String>>, isMultiSelectMode: MutableState<Boolean>, orderId: String) {
    // 切换选中状态
    selectedOrders.value = if (selectedOrders.value.contains(orderId)) {
        // A new Set is assigned rather than changing the old one, and that assignment is what
        // Compose observes. Example: {A, B} with A tapped becomes {B}.
        selectedOrders.value - orderId
    } else {
        selectedOrders.value + orderId
    }

    // 检查是否需要退出多选模式
    if (selectedOrders.value.isEmpty()) {
        // Removing the last selected order leaves multi-select mode. Example: {A} with A tapped
        // becomes {} and the mode flag turns false.
        isMultiSelectMode.value = false
    }
}

/**
 * 启动多选模式
 */
internal fun activateMultiSelectMode(context: Context, strMultiSelectEntered: String, isMultiSelectMode: MutableState<Boolean>) {
    // The mode flag is set before the vibration attempt, so a vibration failure cannot keep the
    // screen out of multi-select mode.
    isMultiSelectMode.value = true

    // 添加震动反馈
    try {
        // The safe cast gives null when no Vibrator is returned, and the vibrate call is then
        // skipped.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // A one-shot 50 ms pulse at the default amplitude. VibrationEffect requires API level 26
        // or higher.
        vibrator?.vibrate(
            VibrationEffect.createOneShot(
                50,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
        )
    } catch (e: Exception) {
        // Exceptions are logged and not rethrown, so the toast below still shows.
        Log.e("OrdersScreen", "震动功能错误: ${e.message}")
    }

    // 显示提示
    Toast.makeText(context, strMultiSelectEntered, Toast.LENGTH_SHORT).show()
}

/**
 * 打印选中的订单
 */
internal fun printSelectedOrders(
    context: Context,
    strSelectToPrint: String,
    selectedOrders: MutableState<Set<String>>,
    showPrintDialog: MutableState<Boolean>
) {
    // Only ids that OrderRepository still resolves count, so a selection made up entirely of
    // deleted orders is treated as empty.
    val selectedOrdersList = selectedOrders.value.mapNotNull { OrderRepository.getOrderById(it) }
    if (selectedOrdersList.isNotEmpty()) {
        showPrintDialog.value = true
    } else {
        // An empty or fully stale selection shows the 'select to print' message instead of opening
        // the dialog.
        Toast.makeText(context, strSelectToPrint, Toast.LENGTH_SHORT).show()
    }
}

/** Leaves multi-select mode and clears the selection. */
internal fun cancelMultiSelectMode(isMultiSelectMode: MutableState<Boolean>, selectedOrders: MutableState<Set<String>>) {
    isMultiSelectMode.value = false
    selectedOrders.value = emptySet()
}

/** Reloads the order list from the repository. */
internal fun refreshData(orders: MutableState<List<Order>>) {
    orders.value = OrderRepository.getAllOrders()
}

/**
 * Draws one row of the time filter dialog and calls onClick when the row is tapped. When
 * isSelected, the row gets a tinted background, bold primary-colored text and a trailing success
 * icon; otherwise it shows plain text on the surface color.
 */
@Composable
fun RegionSelectionItem(
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    val bgColor = if (isSelected) colors.primary.copy(alpha = 0.1f) else colors.surfaceBackground
    val textColor = if (isSelected) colors.primary else colors.textPrimary
    val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal

    // clickable and background come before padding, so both the touch area and the tint cover the
    // whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(bgColor)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = name,
            color = textColor,
            fontWeight = fontWeight,
            style = MaterialTheme.typography.bodyLarge
        )
        if (isSelected) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_success),
                contentDescription = "Selected",
                modifier = Modifier.size(20.dp),
                tint = colors.primary
            )
        }
    }
}



/**
 * 精密打印选项（Settings 风格）
 */
@Composable
fun MetaAetherPrintOption(
    iconRes: Int,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // One print option row, all of it clickable. It has an icon in a tinted 48 dp rounded box, a
    // title and subtitle taking the remaining width, and a trailing chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF14B8A6).copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center
        ) {
            // Color.Unspecified leaves the drawable's own colors as they are instead of tinting
            // it.
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = Color.Unspecified
            )
        }

        Spacer(Modifier.width(16.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                color = Color(0xFF1E293B),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = Color(0xFF64748B),
                fontSize = 12.sp
            )
        }

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCBD5E1)
        )
    }
}
