/*
 * Shows one delivery task by id: it asks the view model to load that task and the driver list,
 * looks up the signed-in user's shop membership to decide whether delivery-role actions apply, and
 * renders a scrolling column of cards plus three dialogs. Data flows from the view model's uiState
 * into a local currentTask, and from that task's order ids into relatedOrders read from
 * OrderRepository. Status change, driver assignment, proof upload, completion and deletion are
 * passed to helper functions that receive the view model, the task id and the context. Three local
 * remembered flags decide which dialog is open, and header and card clicks set them.
 */
package com.caldaria.merchant.ui.screens.task

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.Vue3Colors
import com.caldaria.merchant.ui.util.LayoutUtils
import kotlinx.coroutines.launch

/**
 * 配送任务详情页 — Vue3 风格布局
 *
 * 布局结构:
 * 1. 顶部渐变 Header（返回按钮 + 标题 + 删除按钮）
 * 2. 可滚动内容区
 *    a. 状态卡片
 *    b. 基本信息卡片
 *    c. 司机卡片（点击打开指派司机弹窗）
 *    d. 关联订单卡片
 *    d2. 关联云订单卡片（如有）
 *    e. 关联商品卡片（如有）
 *    f. 内部备注卡片（如有）
 *    g. 配送凭证卡片
 *    h. 操作按钮区
 * 3. 状态变更弹窗
 * 4. 指派司机弹窗
 * 5. 删除确认弹窗
 */
@Composable
fun DeliveryTaskDetailScreen(
    taskId: String,
    navController: NavController? = null,
    viewModel: DeliveryTaskViewModel = hiltViewModel()
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Horizontal padding comes from LayoutUtils rather than a fixed dp, and it is applied inside
    // the scroll so cards keep side margins while the column fills the screen.
    val layoutPadding = LayoutUtils.getHorizontalPadding()
    // Every read of uiState below (loading flag, tasks, currentTask, drivers, cloudOrders) comes
    // from this one collected snapshot, so any emission from the view model recomposes the whole
    // screen.
    val uiState by viewModel.uiState.collectAsState()
    val cloudOrders = uiState.cloudOrders
    // Stays null until the member lookup in the first effect finishes, and also stays null if
    // there is no user id or the lookup fails.
    var memberInfo by remember { mutableStateOf<com.caldaria.merchant.data.model.ShopMember?>(null) }

    // 直接从 EntryPoint 获取 AuthRepository
    val authRepo = remember {
        // The repositories are fetched through Hilt entry points from the application context and
        // wrapped in remember, so each one is obtained once per composition rather than on every
        // recomposition.
        dagger.hilt.android.EntryPointAccessors.fromApplication(
            context.applicationContext,
            com.caldaria.merchant.di.AuthRepositoryEntryPoint::class.java
        ).authRepository()
    }
    val memberRepo = remember {
        dagger.hilt.android.EntryPointAccessors.fromApplication(
            context.applicationContext,
            com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint::class.java
        ).shopMemberRepository()
    }

    // Null-safe on purpose: while memberInfo is still null, or the member has any other role, this
    // is false, so delivery-only controls start hidden and appear only after the lookup returns a
    // DELIVERY role.
    val isDelivery = memberInfo?.role == ShopRole.DELIVERY
    val scrollState = rememberScrollState()

    // 当前任务，由 uiState 同步
    var currentTask by remember { mutableStateOf<DeliveryTask?>(null) }
    // 关联订单列表（本地）
    var relatedOrders by remember { mutableStateOf<List<Order>>(emptyList()) }

    // 对话框状态
    var showStatusDialog by remember { mutableStateOf(false) }

    var showAssignDriverDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // 加载任务详情（只加载一次，taskId 不变时不会重复）
    LaunchedEffect(taskId) {
        // The task and the drivers are requested first, and the user lookup follows in the same
        // coroutine. If taskId changes, this effect is cancelled and restarted for the new id.
        viewModel.loadTaskDetail(taskId)
        viewModel.loadDrivers()
        // 获取当前用户信息
        val userId = authRepo.getCurrentUserId()
        if (userId != null) {
            // getOrNull turns a failed lookup into null instead of throwing, which leaves the
            // screen in the non-delivery mode.
            memberInfo = memberRepo.getMemberByUserId(userId).getOrNull()
        }
    }

    // 监听当前任务变化，同步更新 task + orders
    // The view model keeps the task, with its status and driver changes, in its task list.
    val shownTask = uiState.tasks.firstOrNull { it.id == taskId } ?: uiState.currentTask
    // shownTask is a value taken from uiState, so this key changes whenever the matching task in
    // the list changes or the fallback currentTask is replaced. For example, after a status update
    // rewrites that list entry, the effect runs again with the new copy.
    LaunchedEffect(shownTask) {
        // This effect restarts whenever the shown task changes, so the task and its orders
        // are refreshed together. `mapNotNull` drops any id that `OrderRepository` cannot resolve,
        // so `relatedOrders` can be shorter than `orderIds`. A null task gives an empty list.
        currentTask = shownTask
        // 从本地仓库加载关联订单
        val orderIds = currentTask?.orderIds ?: emptyList()
        // Logs the ids before resolution. Comparing this count with the later "加载到" count shows
        // how many ids had no local order.
        Log.d("DeliveryTaskDetail", "任务订单IDs: $orderIds, 数量: ${orderIds.size}")
        relatedOrders = orderIds.mapNotNull { orderId ->
            val order = OrderRepository.getOrderById(orderId)
            Log.d("DeliveryTaskDetail", "订单 $orderId -> ${order?.customerName}, 商品数: ${order?.items?.size}")
            order
        }
        Log.d("DeliveryTaskDetail", "加载到 ${relatedOrders.size} 个关联订单（本地）")
    }

    Scaffold(
        topBar = {
            // 顶栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(colors.gradientEnd, colors.gradientStart)
                        )
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = { navController?.popBackStack() },
                        modifier = Modifier
                            .size(40.dp)
                            .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    ) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = stringResource(R.string.dtd_task_detail),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.5.sp
                        )
                        Text(
                            text = "TASK DETAIL",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 2.sp
                        )
                    }

                    // 删除按钮（右侧）
                    IconButton(
                        onClick = { showDeleteDialog = true },
                        modifier = Modifier
                            .size(40.dp)
                            .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Delete",
                            tint = Color.White
                        )
                    }
                }
            }
        },
        containerColor = Vue3Colors.bgPage
    ) { innerPadding ->
        if (uiState.isLoading || currentTask == null) {
            // While loading, or before the effect has copied shownTask into currentTask, only a
            // centred spinner is drawn and none of the cards.
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vue3Colors.primary)
            }
            // Returning from the content lambda skips the card column but not the dialogs below
            // the Scaffold, so a dialog that is already open stays composed during a reload.
            return@Scaffold
        }

        // The early return above means currentTask is non-null at this point. Copying it into task
        // lets the cards below use a non-null value.
        val task = currentTask!!

        // The outer padding(innerPadding) keeps the content below the gradient top bar. The inner
        // horizontal padding sits after verticalScroll, so it pads the scrolled content rather
        // than the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(horizontal = layoutPadding),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // ========== a. 状态卡片 ==========
            Vue3StatusCard(task)

            Spacer(modifier = Modifier.height(12.dp))

            // ========== b. 基本信息卡片 ==========
            Vue3InfoCard(task)

            Spacer(modifier = Modifier.height(12.dp))

            // ========== c. 司机卡片 ==========
            Vue3DriverCard(
                task = task,
                onClick = { showAssignDriverDialog = true }
            )

            Spacer(modifier = Modifier.height(12.dp))

            // ========== d. 关联订单卡片 ==========
            Vue3OrdersCard(task, navController)

            // ========== d2. 关联云订单卡片 ==========
            if (cloudOrders.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // cloudOrders comes straight from uiState and not from the task, so this card
                // depends on what the view model has loaded, independent of task.orderIds.
                Vue3CloudOrdersCard(cloudOrders)
            }

            // ========== e. 关联商品卡片 ==========
            if (task.batchItems.isNotEmpty() || relatedOrders.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                // The card receives both the resolved orders and the raw id list, so it has ids
                // even for orders that mapNotNull dropped. It is shown if either batchItems or
                // relatedOrders is non-empty. For example, a task with two order ids that resolve
                // to nothing and no batch items hides it.
                Vue3ProductsCard(relatedOrders, task.orderIds, task.batchItems)
            }

            // ========== f. 内部备注卡片 ==========
            if (task.notes?.isNotBlank() == true) {
                // The check above is isNotBlank() == true, so a null note and a whitespace-only
                // note both skip this card.
                Spacer(modifier = Modifier.height(12.dp))
                Vue3NotesCard(task.notes)
            }

            // ========== g. 配送凭证卡片 ==========
            Spacer(modifier = Modifier.height(12.dp))
            // Upload and completion go through helper effects keyed by taskId, not by task.id.
            // Proof upload passes the picked URIs along unchanged.
            Vue3DeliveryProofsCard(
                task = task,
                isDeliveryRole = isDelivery,
                onUploadProof = { uris -> addDeliveryProofsEffect(uris, context, viewModel, taskId) },
                onCompleteDelivery = { completeDeliveryEffect(viewModel, taskId, context) }
            )

            // ========== h. 操作按钮区 ==========
            Spacer(modifier = Modifier.height(24.dp))

            // AcceptTaskAndNotify is called during composition, and the value it returns is used
            // as the accept handler. It captures the current task, so each recomposition with a
            // new task builds a new handler.
            Vue3ActionButtons(
                task = task,
                isDelivery = isDelivery,
                onAcceptAndStart = AcceptTaskAndNotify(coroutineScope, viewModel, task, context),
                onComplete = { showStatusDialog = true },
                onDelete = { showDeleteDialog = true }
            )

            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // ========== 对话框 ==========
    if (showStatusDialog) {
        // Falls back to DRAFT as the highlighted status if the task has become null while the
        // dialog is open.
        Vue3StatusUpdateDialog(
            currentStatus = currentTask?.status ?: TaskStatus.DRAFT,
            onDismiss = { showStatusDialog = false
                },
            onSelect = { newStatus ->
                coroutineScope.launch {
                    // The update runs in the screen's coroutine scope, and the dialog is closed
                    // right after launching without waiting for the result. Any outcome is
                    // reported by the helper using the context.
                    updateTaskStatusAndNotify(viewModel, taskId, newStatus, context)
                }
                showStatusDialog = false
            }
        )
    }

    if (showAssignDriverDialog) {
        // currentDriverId lets the dialog mark the driver already assigned. It is null for an
        // unassigned task or when no task is loaded.
        Vue3AssignDriverDialog(
            drivers = uiState.drivers,
            currentDriverId = currentTask?.driverId,
            onDismiss = { showAssignDriverDialog = false
                },
            onSelect = { driver ->
                coroutineScope.launch {
                    // Same pattern as the status dialog: the assignment is launched and the dialog
                    // is dismissed at once. The change shows up when the view model updates the
                    // task in uiState.tasks, which shownTask then picks up.
                    assignDriverAndNotify(viewModel, taskId, driver, context)
                }
                showAssignDriverDialog = false
            }
        )
    }

    if (showDeleteDialog) {
        // Shown from either the header trash icon or the action area's delete button, since both
        // set the same flag. Deletion runs only after confirming here.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("确认删除") },
            text = { Text("确定要删除此对接任务吗？此操作不可撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTaskEffect(viewModel, taskId, context, navController)
                    showDeleteDialog = false
                }) {
                    // deleteTaskEffect above is called directly from the click, not inside
                    // coroutineScope.launch, and it receives navController, which may be null when
                    // the screen is hosted without navigation.
                    Text("删除", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}
