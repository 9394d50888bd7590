/*
 * Builds the Compose form that creates a delivery task, either from pending orders or from a batch
 * passed in, and then offers to publish it, print it or leave it for later. The screen keeps the
 * form values in remembered local state. On first composition it loads pending orders and drivers
 * through the view model, and it reads the view model's uiState for those lists, the saving flag,
 * errors and the id of the new task. Submitting hands the collected values to createTask. When
 * uiState reports the success text together with a task id, a follow-up dialog opens, and every
 * action in it closes the screen. The smaller composables draw labelled fields, priority chips and
 * the order and driver pickers, and pass choices back through callbacks; the trailing helpers read
 * or write MutableState holders.
 */
package com.caldaria.merchant.ui.screens.task

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.TaskPriority
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.Vue3Colors
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * 创建配送任务页面
 *
 * 支持两种配送模式:
 *  - 非拼单: 选择订单配送
 *  - 拼单: 选择批次配送
 */
@Composable
fun CreateDeliveryTaskScreen(
    navController: NavController? = null,
    viewModel: DeliveryTaskViewModel = hiltViewModel(),
    preselectedBatchId: String? = null,
    preselectedOrderId: String? = null
) {
    val context = LocalContext.current
    // This scope is tied to the screen's place in the composition and is cancelled when the screen
    // leaves it, so coroutines launched from the buttons below belong to this screen.
    val coroutineScope = rememberCoroutineScope()
    val colors = AppTheme.colors
    // Every new uiState emission recomposes the screen, which refreshes the lists, the saving flag
    // and the effect keys below.
    val uiState by viewModel.uiState.collectAsState()
    val scrollState = rememberScrollState()
    // Batch mode needs a non-null, non-empty id: null or "" gives false, and the screen then
    // behaves as an order picker.
    val isFromBatch = !preselectedBatchId.isNullOrEmpty()

    // ── 表单状态 ──
    var selectedOrderIds by remember {
        // The preselected order seeds the set only once, because remember has no key; later
        // recompositions with a different preselectedOrderId leave the user's selection alone.
        mutableStateOf<Set<String>>(if (!preselectedOrderId.isNullOrEmpty()) setOf(preselectedOrderId) else emptySet())
    }
    var selectedBatchIds by remember {
        // The batch set is never changed after this seed, so in batch mode the submit sends
        // exactly the one preselected batch id.
        mutableStateOf<Set<String>>(if (!preselectedBatchId.isNullOrEmpty()) setOf(preselectedBatchId) else emptySet())
    }
    // Null means no driver is chosen; createTask then gets null for the driver id, name and phone.
    var selectedDriver by remember { mutableStateOf<ShopMember?>(null) }
    // Date and time stay null until a picker returns, and the select fields show their
    // placeholders until then.
    var scheduledDate by remember { mutableStateOf<String?>(null) }
    var scheduledTime by remember { mutableStateOf<String?>(null) }
    // Starts at NORMAL, so a task always carries some priority even if the user never touches the
    // chips.
    var priority by remember { mutableStateOf(TaskPriority.NORMAL) }
    var notes by remember { mutableStateOf("") }

    // Dialog 状态
    var showOrderSelector by remember { mutableStateOf(false) }
    // Each of these flags adds its dialog at the end of the composable when true; hiding a dialog
    // removes it from the composition.
    var showDriverSelector by remember { mutableStateOf(false) }
    var showPublishPrintDialog by remember { mutableStateOf(false) }
    // Holds the id copied from uiState when creation succeeds; the publish and print actions use
    // it, and the result dialog shows only while it is non-null.
    var createdTaskId by remember { mutableStateOf<String?>(null) }

    // ── 日期/时间选择 ──
    val calendar = Calendar.getInstance()
    // The dialog is built again on every recomposition and opens on today's date. The platform
    // month is zero-based, so 1 is added: month index 0 with day 5 is written as "-01-05".
    val datePickerDialog = DatePickerDialog(
        context,
        { _, year, month, day ->
            scheduledDate = String.format("%04d-%02d-%02d", year, month + 1, day)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    )
    // The last argument selects 24-hour mode, and the value is zero-padded, so hour 9 and minute 5
    // become "09:05".
    val timePickerDialog = TimePickerDialog(
        context,
        { _, hour, minute ->
            scheduledTime = String.format("%02d:%02d", hour, minute)
        },
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        true
    )

    // 初始化加载
    LaunchedEffect(Unit) {
        // The Unit key makes these loads run once each time the screen enters the composition, not
        // on every recomposition.
        viewModel.loadPendingOrders()
        viewModel.loadDrivers()
    }

    // 任务创建成功 → 显示发布打印对话框
    LaunchedEffect(uiState.successMessage, uiState.lastCreatedTaskId) {
        // Both conditions are needed: the message must equal this exact text and an id must be
        // present, so any other success text does not open the dialog.
        if (uiState.successMessage == "任务创建成功" && uiState.lastCreatedTaskId != null) {
            createdTaskId = uiState.lastCreatedTaskId
            showPublishPrintDialog = true
            // Clearing the message stops a later recomposition with the same state from opening
            // the dialog again.
            viewModel.clearSuccessMessage()
        }
    }

    // 错误消息显示
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            // The toast uses the error text as given; clearing it afterwards lets the next error,
            // even an identical one, show again.
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            // Setting the error to null re-runs this effect, but the let block then does nothing.
            viewModel.clearError()
        }
    }

    // 预选参数调试日志
    LaunchedEffect(preselectedBatchId, preselectedOrderId) {
        // Runs again only when either preselected argument changes, and logs the selection sets as
        // they are at that time.
        Log.d("CreateTask", "★★★ 参数: batchId=$preselectedBatchId, orderId=$preselectedOrderId")
        Log.d("CreateTask", "★★★ selectedBatchIds=$selectedBatchIds, selectedOrderIds=$selectedOrderIds")
    }

    // The screen is a scaffold with a gradient bar on top and a scrolling column below that holds
    // the form card and the submit button.
    Scaffold(
        containerColor = Vue3Colors.bgPage,
        topBar = {
            // 顶部渐变导航栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(colors.gradientEnd, colors.gradientStart)))
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Goes back through the nav controller; with a null controller the button does
                    // nothing.
                    IconButton(
                        onClick = { navController?.navigateUp() },
                        modifier = Modifier
                            .size(40.dp)
                            .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = null
                        )
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(com.caldaria.merchant.R.string.cdt_new_task),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.5.sp
                        )
                        Text(
                            text = "CREATE TASK",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 2.sp
                        )
                    }
                    // 与返回按钮等宽，使标题居中
                    Spacer(modifier = Modifier.size(40.dp))
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // 表单内容区
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Vue3Colors.bgWhite,
                shadowElevation = 1.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // In batch mode the field only reports that a batch is chosen, and tapping it
                    // does nothing, so the preselected batch cannot be changed here.
                    Vue3FormItem(
                        label = if (isFromBatch) "配送批次" else "选择订单",
                        iconRes = com.caldaria.merchant.R.drawable.hj_receipt_box_line_20240209
                    ) {
                        Vue3SelectField(
                            value = when {
                                isFromBatch -> "已选择拼单批次"
                                // Shows the count of chosen orders: three picked orders show as
                                // "已选择 3 个订单". The batch branch is checked first and wins whenever
                                // a batch id was passed in.
                                selectedOrderIds.isNotEmpty() -> "已选择 ${selectedOrderIds.size} 个订单"
                                else -> ""
                            },
                            placeholder = "请选择待配送的订单",
                            onClick = { if (!isFromBatch) showOrderSelector = true }
                        )
                    }

                    Vue3FormItem(
                        label = "选择配送员",
                        iconRes = com.caldaria.merchant.R.drawable.hj_user_3_line
                    ) {
                        // With no driver, an empty value makes the field show its placeholder.
                        Vue3SelectField(
                            value = selectedDriver?.realName ?: "",
                            placeholder = "请选择配送员",
                            onClick = { showDriverSelector = true }
                        )
                    }

                    // 日期 + 时间 横向排列
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Equal weights split the row in half between the date and time fields.
                        Box(modifier = Modifier.weight(1f)) {
                            Vue3FormItem(
                                label = "配送日期",
                                iconRes = com.caldaria.merchant.R.drawable.hj_calendar_line
                            ) {
                                // A null date becomes "" here, which makes the field fall back to
                                // its placeholder.
                                Vue3SelectField(
                                    value = scheduledDate ?: "",
                                    placeholder = "请选择日期",
                                    leadingIconRes = com.caldaria.merchant.R.drawable.hj_calendar_line,
                                    onClick = { datePickerDialog.show() }
                                )
                            }
                        }

                        Box(modifier = Modifier.weight(1f)) {
                            Vue3FormItem(
                                label = "配送时间",
                                iconRes = com.caldaria.merchant.R.drawable.hj_time_line
                            ) {
                                Vue3SelectField(
                                    value = scheduledTime ?: "",
                                    placeholder = "请选择时间",
                                    leadingIconRes = com.caldaria.merchant.R.drawable.hj_time_line,
                                    onClick = { timePickerDialog.show() }
                                )
                            }
                        }
                    }

                    Vue3FormItem(
                        label = "配送优先级",
                        iconRes = com.caldaria.merchant.R.drawable.hj_flag_line
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Chips appear in the enum's declaration order; only the chip equal to
                            // the current priority is drawn as selected.
                            TaskPriority.entries.forEach { p ->
                                Vue3PriorityChip(
                                    priority = p,
                                    selected = priority == p,
                                    onClick = { priority = p }
                                )
                            }
                        }
                    }

                    Vue3FormItem(
                        label = "备注信息",
                        iconRes = com.caldaria.merchant.R.drawable.hj_file_text_line
                    ) {
                        // The note is sent as typed, including an empty string when the field is
                        // left blank.
                        OutlinedTextField(
                            value = notes,
                            onValueChange = { notes = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(80.dp),
                            placeholder = {
                                Text(
                                    text = "配送注意事项（选填）",
                                    fontSize = 14.sp,
                                    color = Vue3Colors.textPlaceholder
                                )
                            },
                            textStyle = androidx.compose.ui.text.TextStyle(
                                fontSize = 14.sp,
                                color = Vue3Colors.textPrimary
                            ),
                            shape = RoundedCornerShape(4.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = Vue3Colors.primary,
                                unfocusedBorderColor = Vue3Colors.borderBase,
                                focusedContainerColor = Vue3Colors.bgWhite,
                                unfocusedContainerColor = Vue3Colors.bgWhite
                            )
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 提交按钮
            Button(
                onClick = {
                    if (selectedOrderIds.isEmpty() && selectedBatchIds.isEmpty()) {
                        // The only check before submit is that one order or one batch is chosen;
                        // the driver, date, time and notes are all optional.
                        Toast.makeText(context, "请选择订单", Toast.LENGTH_SHORT).show()
                    } else {
                        coroutineScope.launch {
                            // Both lists are always sent, so in batch mode an order id passed in
                            // with the batch also goes in orderIds.
                            viewModel.createTask(
                                orderIds = selectedOrderIds.toList(),
                                driverId = selectedDriver?.id,
                                driverName = selectedDriver?.realName,
                                driverPhone = selectedDriver?.phone,
                                scheduledDate = scheduledDate,
                                scheduledTime = scheduledTime,
                                priority = priority,
                                notes = notes,
                                batchIds = selectedBatchIds.toList()
                            )
                        }
                    }
                },
                enabled = !uiState.isSaving,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Vue3Colors.primary
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 16.dp)
            ) {
                // The label follows uiState.isSaving, and the button is disabled for as long as
                // that flag is true.
                Text(
                    text = if (uiState.isSaving) "创建中..." else "创建配送任务",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // 底部留白
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // 订单选择对话框
    if (showOrderSelector) {
        // Passes the current selection in; the dialog edits its own copy and replaces
        // selectedOrderIds only on confirm.
        Vue3OrderSelectorDialog(
            orders = uiState.pendingOrders,
            selectedIds = selectedOrderIds,
            onDismiss = { showOrderSelector = false },
            onConfirm = { selectedOrderIds = it; showOrderSelector = false }
        )
    }

    // 配送员选择对话框
    if (showDriverSelector) {
        // Choosing a driver replaces the earlier choice and closes the dialog; the
        // staff-management route name is passed through as given.
        Vue3DriverSelectorDialog(
            drivers = uiState.drivers,
            selectedDriver = selectedDriver,
            onDismiss = { showDriverSelector = false },
            onSelect = { selectedDriver = it; showDriverSelector = false },
            onGoToStaffManagement = {
                navController?.navigate("staff_management")
            }
        )
    }

    // 任务创建成功后的发布/打印对话框
    if (showPublishPrintDialog && createdTaskId != null) {
        // Closing this dialog by back press or by tapping outside also leaves the screen, so every
        // way out of the result dialog goes back.
        AlertDialog(
            onDismissRequest = { showPublishPrintDialog = false; navController?.navigateUp() },
            icon = { Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Vue3Colors.primary) },
            title = { Text("任务创建成功", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Vue3Colors.textPrimary) },
            text = {
                Text(
                    "配送任务已创建，现在可以进行发布和打印操作。",
                    fontSize = 14.sp, color = Vue3Colors.textRegular
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // The !! relies on the guard around this dialog, which shows it only
                            // while createdTaskId is non-null. A delegated var cannot be
                            // smart-cast, so the check is restated here. A failure shows
                            // through the view model's error state.
                            viewModel.publishTask(createdTaskId!!)
                            // This toast waits until publishTask returns inside the coroutine,
                            // while the dialog is hidden and navigation starts straight after
                            // launch.
                            Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
                        }
                        showPublishPrintDialog = false
                        navController?.navigateUp()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Vue3Colors.primary
                    )
                ) {
                    // Publishing starts with the stored task id and then leaves the screen, as the
                    // other actions do.
                    Text("立即发布")
                }
            },
            dismissButton = {
                Row {
                    OutlinedButton(
                        onClick = {
                            coroutineScope.launch {
                                // printTask takes a success callback, a failure callback with an
                                // error value, and a trailing lambda that prints the given orders.
                                // That lambda casts the context to an Activity, so the screen must
                                // be hosted directly in one.
                                viewModel.printTask(createdTaskId!!, {
                                    Toast.makeText(context, "打印指令已发送", Toast.LENGTH_SHORT).show()
                                }, { error ->
                                    Toast.makeText(context, "打印失败: $error", Toast.LENGTH_SHORT).show()
                                }) { orders ->
                                    com.caldaria.merchant.ui.util.PrintHelper(context as android.app.Activity)
                                        .printDeliveryNotes(orders)
                                }
                            }
                            showPublishPrintDialog = false
                            navController?.navigateUp()
                        }
                    ) { Text("打印") }

                    // Keeps a small gap between the print and later buttons in the dismiss slot.
                    Spacer(modifier = Modifier.width(8.dp))

                    // Leaves the task unpublished; the toast points the user to the task list for
                    // publishing later.
                    TextButton(
                        onClick = {
                            showPublishPrintDialog = false
                            Toast.makeText(context, "可稍后在任务列表中发布", Toast.LENGTH_SHORT).show()
                            navController?.navigateUp()
                        }
                    ) {
                        Text("稍后", color = Vue3Colors.textSecondary)
                    }
                }
            }
        )
    }
}

// 表单项：图标 + 必填星号 + 标签，下方为内容
@Composable
internal fun Vue3FormItem(
    label: String,
    iconRes: Int? = null,
    required: Boolean = false,
    content: @Composable () -> Unit
) {
    // The label row sits above the content with an 8 dp gap.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (iconRes != null) {
                // An Unspecified tint keeps the drawable's own colours instead of recolouring it.
                Icon(
                    painter = hejiPainter(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified
                )
                // The gap is added only with an icon, so a label without one starts flush left.
                Spacer(modifier = Modifier.width(6.dp))
            }
            // The red asterisk appears only when a caller passes required = true; it is false by
            // default.
            if (required) {
                Text("*", color = Vue3Colors.danger, fontSize = 14.sp)
            }
            Text(
                text = label,
                color = Vue3Colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // The caller's content goes directly under the label, sharing the column's alignment and
        // spacing.
        content()
    }
}

// 可点击的选择框，值为空时显示占位文字
@Composable
internal fun Vue3SelectField(
    modifier: Modifier = Modifier,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    leadingIconRes: Int? = null
) {
    // Making the whole Surface clickable lets a tap anywhere in the field fire onClick.
    // fillMaxWidth is added after the caller's modifier, so the field always spans its parent.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = Vue3Colors.bgWhite,
        border = BorderStroke(1.dp, Vue3Colors.borderBase)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted inner row takes the leftover width, which keeps the arrow pinned at the
            // right edge however long the value text is.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (leadingIconRes != null) {
                    Icon(
                        painter = hejiPainter(leadingIconRes),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // An empty value shows the placeholder in placeholder colour; any non-empty value,
                // even whitespace, is shown as given in primary text colour.
                Text(
                    text = value.ifEmpty { placeholder },
                    color = if (value.isEmpty()) Vue3Colors.textPlaceholder else Vue3Colors.textPrimary,
                    fontSize = 14.sp
                )
            }
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Vue3Colors.textSecondary
            )
        }
    }
}

// 优先级选择标签，选中时按优先级着色
@Composable
private fun Vue3PriorityChip(
    priority: TaskPriority,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The triple holds background, text and border colours in that order. Because the when is used
    // as an expression with no else, it must list every TaskPriority, and a new priority needs a
    // branch here.
    val (bgColor, textColor, borderColor) = if (selected) {
        when (priority) {
            TaskPriority.LOW -> Triple(Vue3Colors.infoLight, Vue3Colors.info, Vue3Colors.info)
            TaskPriority.NORMAL -> Triple(Vue3Colors.primaryLight, Vue3Colors.primary, Vue3Colors.primary)
            TaskPriority.HIGH -> Triple(Vue3Colors.warningLight, Vue3Colors.warning, Vue3Colors.warning)
            TaskPriority.URGENT -> Triple(Vue3Colors.dangerLight, Vue3Colors.danger, Vue3Colors.danger)
        }
    } else {
        // Unselected chips use one neutral look whatever their priority.
        Triple(Vue3Colors.bgWhite, Vue3Colors.textRegular, Vue3Colors.borderBase)
    }

    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(4.dp),
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        // The chip shows the enum's displayName, so the text comes from TaskPriority and not from
        // this file.
        Text(
            text = priority.displayName,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = textColor,
            fontSize = 13.sp
        )
    }
}

// 订单多选对话框，确认前的选择保存在临时状态中
@Composable
private fun Vue3OrderSelectorDialog(
    orders: List<Order>,
    selectedIds: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (Set<String>) -> Unit
) {
    // The working copy is seeded from selectedIds when the dialog enters composition. Because the
    // dialog leaves the composition when hidden, each opening starts from the confirmed selection,
    // and cancelling drops any changes.
    var tempSelected by remember { mutableStateOf(selectedIds) }

    // Tapping outside or pressing back calls onDismiss, which also drops the working copy.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(8.dp),
            color = Vue3Colors.bgWhite
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = "选择待配送订单",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    color = Vue3Colors.textPrimary
                )
                HorizontalDivider(color = Vue3Colors.borderLight)

                Column(modifier = Modifier.weight(1f)) {
                    // With no pending orders a centred message fills the list area, and confirming
                    // then returns the working copy unchanged.
                    if (orders.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无可选订单",
                                color = Vue3Colors.textPlaceholder,
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        // Rows are built from the list in the order it arrives, and selection is
                        // matched by order id.
                        orders.forEach { order ->
                            val isSelected = tempSelected.contains(order.id)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Tapping toggles membership: a selected id is removed and
                                        // an unselected one is added, building a new set each time
                                        // so the state change triggers a recomposition.
                                        tempSelected = if (isSelected) {
                                            tempSelected - order.id
                                        } else {
                                            tempSelected + order.id
                                        }
                                    }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 选择指示器
                                Box(
                                    modifier = Modifier
                                        .size(20.dp)
                                        .background(
                                            if (isSelected) Vue3Colors.primary else Vue3Colors.bgWhite,
                                            RoundedCornerShape(10.dp)
                                        )
                                        .border(
                                            1.5.dp,
                                            if (isSelected) Vue3Colors.primary else Vue3Colors.borderBase,
                                            RoundedCornerShape(10.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The check mark is drawn only for selected rows; unselected
                                    // rows show an empty ring.
                                    if (isSelected) {
                                        Text("✓", color = Color.White, fontSize = 12.sp)
                                    }
                                }

                                Spacer(modifier = Modifier.width(12.dp))

                                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                    // Order number and total are put into their strings as they
                                    // stand, with no formatting applied.
                                    Text(
                                        text = "#${order.orderNumber}",
                                        fontWeight = FontWeight.SemiBold,
                                        fontSize = 14.sp,
                                        color = Vue3Colors.textPrimary
                                    )
                                    Text(
                                        text = "¥${order.totalAmount}",
                                        fontSize = 12.sp,
                                        color = Vue3Colors.textSecondary
                                    )
                                }
                            }
                            HorizontalDivider(color = Color(0xFFF0F0F0))
                        }
                    }
                }

                HorizontalDivider(color = Vue3Colors.borderLight)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(44.dp),
                        shape = RoundedCornerShape(4.dp),
                        border = BorderStroke(1.dp, Vue3Colors.borderBase),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Vue3Colors.textRegular
                        )
                    ) { Text("取消") }

                    // Confirm hands back the whole working set, which may be empty; the caller
                    // then stores it and closes the dialog.
                    Button(
                        onClick = { onConfirm(tempSelected) },
                        modifier = Modifier.weight(2f).height(44.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Vue3Colors.primary,
                            contentColor = Color.White
                        )
                    ) {
                        // The count tracks the working copy, so it changes as rows are toggled and
                        // before anything is confirmed.
                        Text("确定 (已选 ${tempSelected.size} 个)")
                    }
                }
            }
        }
    }
}

// 配送员单选对话框，无配送员时可跳转人员管理
@Composable
private fun Vue3DriverSelectorDialog(
    drivers: List<ShopMember>,
    selectedDriver: ShopMember?,
    onDismiss: () -> Unit,
    onSelect: (ShopMember?) -> Unit,
    onGoToStaffManagement: (() -> Unit)? = null
) {
    // Unlike the order picker, this dialog keeps no working state: tapping a driver calls onSelect
    // at once.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.6f),
            shape = RoundedCornerShape(8.dp),
            color = Vue3Colors.bgWhite
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = "选择配送员",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    color = Vue3Colors.textPrimary
                )
                HorizontalDivider(color = Vue3Colors.borderLight)

                Column(modifier = Modifier.weight(1f)) {
                    if (drivers.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = "暂无配送员",
                                    color = Vue3Colors.textPlaceholder,
                                    fontSize = 14.sp
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                // Closes the picker before navigating; with a null callback the
                                // button only closes the dialog.
                                OutlinedButton(
                                    onClick = {
                                        onDismiss()
                                        onGoToStaffManagement?.invoke()
                                    },
                                    shape = RoundedCornerShape(4.dp),
                                    border = BorderStroke(1.dp, Vue3Colors.primary),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = Vue3Colors.primary
                                    )
                                ) {
                                    Text("去人员管理添加", fontSize = 13.sp)
                                }
                            }
                        }
                    } else {
                        // The selected mark compares userId values, not object identity, so a
                        // reloaded list still marks the same person.
                        drivers.forEachIndexed { index, driver ->
                            val isSelected = selectedDriver?.userId == driver.userId
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(driver) }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        // 已选中标记
                                        if (isSelected) {
                                            Icon(
                                                painter = hejiPainter(com.caldaria.merchant.R.drawable.hj_user_follow_line),
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = Vue3Colors.primary
                                            )
                                        }
                                        // A blank real name falls back to the phone, and then to a
                                        // fixed label when the phone is null as well; an empty
                                        // phone string is not replaced.
                                        Text(
                                            text = driver.realName.ifBlank { driver.phone ?: "未知配送员" },
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Medium,
                                            color = Vue3Colors.textPrimary
                                        )
                                    }
                                    // The phone line is shown only when the phone is non-empty,
                                    // indented to line up with the name beside the selection icon.
                                    if (!driver.phone.isNullOrEmpty()) {
                                        Text(
                                            text = driver.phone,
                                            fontSize = 12.sp,
                                            color = Vue3Colors.textSecondary,
                                            modifier = Modifier.padding(start = 24.dp, top = 2.dp)
                                        )
                                    }
                                }
                            }
                            // 最后一项不显示分割线
                            if (index < drivers.lastIndex) {
                                // With n drivers this draws n - 1 dividers, placed only between
                                // rows.
                                HorizontalDivider(color = Vue3Colors.borderLight)
                            }
                        }
                    }
                }

                HorizontalDivider(color = Vue3Colors.borderLight)
                // A zero-width transparent border and square corners make this close button look
                // like a plain bar at the bottom of the dialog.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(0.dp),
                    border = BorderStroke(0.dp, Color.Transparent),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Vue3Colors.bgWhite,
                        contentColor = Vue3Colors.textRegular
                    )
                ) { Text("关闭") }
            }
        }
    }
}

/**
 * Returns the holder's current value; reading it inside a composition subscribes that scope to
 * later changes.
 */
internal fun createdTaskIdValue(state: MutableState<String?>): String? = state.value

/**
 * Returns the set held by the holder at the time of the call.
 */
internal fun selectedBatchIdsValue(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Writing the holder makes any composition that reads it recompose with the new flag.
 */
internal fun setShowPublishPrintDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

/**
 * Returns the set held by the holder at the time of the call.
 */
internal fun selectedOrderIdsValue(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Stores the flag in the holder; readers of it see the new value on their next recomposition.
 */
internal fun setShowOrderSelector(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

/**
 * Stores the flag in the holder; readers of it see the new value on their next recomposition.
 */
internal fun setShowDriverSelector(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}
