/*
 * Shows one order's details and lets the user edit it: payments, remarks, restock and return
 * records, delivery batch status, receipt photos, snapshots and PDF export. `OrderDetailScreen`
 * keeps the order in local state and reloads it from `OrderRepository` whenever `refreshTrigger`
 * is bumped. Bumps come from edits, from closing dialogs and from each `ON_RESUME`. Side effects
 * then fetch delivery tasks to update batch status and proofs, and recompute per-item total
 * quantities. Every edit goes through `updateOrderAndSync`, which saves locally first and may add
 * a snapshot. It then uploads local photos and syncs the order to the cloud on a process-wide
 * scope that outlives the screen.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderSnapshotCodec
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.DeliveryTaskRepository
import com.caldaria.merchant.ui.components.CreateBatchDialog
import com.caldaria.merchant.ui.components.EditReturnDialog
import com.caldaria.merchant.ui.components.PaperReceiptViewer
import com.caldaria.merchant.ui.components.RestockDialog
import com.caldaria.merchant.ui.components.ReturnDialog
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.screens.delivery.OrderQrCodeDialog
import com.caldaria.merchant.ui.screens.delivery.components.StatusChangeDialog
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.ReceiptYearCalculator
import com.caldaria.merchant.utils.ReceiptYearSettingsStore
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.caldaria.merchant.data.model.OrderOperationLogbook
import com.caldaria.merchant.data.model.ShopOperatorIdentity
import com.caldaria.merchant.ui.components.OperationLogDialog
import com.caldaria.merchant.ui.components.OperationLogItem

/**
 * Root screen for one order. It draws an empty state with a back button until the order loads,
 * then draws the cards and any open dialog. Navigation goes through `navController` when one is
 * given. `isInTwoPaneMode` is passed on to the header.
 */
@Composable
fun OrderDetailScreen(
    orderId: String,
    navController: NavController? = null,
    onBackClick: () -> Unit = { },
    isInTwoPaneMode: Boolean = false
) {
    val colors = AppTheme.colors
    val isDarkTheme = LocalIsDarkTheme.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Used to start `updateOrderAndSync` calls and to show their success toast. It is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 自适应布局间距
    val isTablet = LayoutUtils.isTablet()
    // Applied as the content column's horizontal padding further down.
    val horizontalPadding = LayoutUtils.getHorizontalPadding()

    // 添加刷新触发器
    var refreshTrigger by remember { mutableStateOf(0) }
    // Stays true for the life of this composition, so the full cloud pull runs only once per
    // visit, not on every refresh.
    var initialPullDone by remember { mutableStateOf(false) }

    // ===== 添加对话框状态 =====
    var showRestockDialog by remember { mutableStateOf(false) }
    var showQrCodeDialog by remember { mutableStateOf(false) }
    // A non-null value opens the edit-restock dialog for that record. Setting it back to null
    // closes the dialog.
    var editingRecord by remember { mutableStateOf<RestockRecord?>(null) }

    // Null means "not loaded yet" or "not in the repository". In both cases only the empty state
    // is drawn.
    var order by remember { mutableStateOf<Order?>(null) }
    // Remembered so the task-sync effect reuses the same repository instance across
    // recompositions.
    val taskRepository = remember { DeliveryTaskRepository() }

    // Restarts whenever `orderId` or `refreshTrigger` changes. A running pass is cancelled first,
    // so a pull cut short by a new trigger leaves `initialPullDone` false and runs again.
    LaunchedEffect(orderId, refreshTrigger) {
        try {
            val orderFromRepo = OrderRepository.getOrderById(orderId)
            if (orderFromRepo != null) {
                // Batches come from `DeliveryRepository` instead of the stored order, so the
                // screen shows only the batches that repository reports as active.
                val batches = DeliveryRepository.activeBatchesForOrder(orderFromRepo)
                Log.d("DeliveryTaskDetail", "订单 $orderId 加载批次: 可见 ${batches.size} 个, refreshTrigger=$refreshTrigger")
                val loadedOrder = orderFromRepo.copy(deliveryBatches = batches)
                order = loadedOrder

                // 只有当批次列表与 OrderRepository 不一致时才更新
                val repoBatches = orderFromRepo.deliveryBatches
                // Compares only the ID sets, so a status-only change to a batch does not trigger a
                // write. Example: the stored order has batches A, B and C, and the active set is A
                // and B. The sets differ, so the trimmed order is written back without cloud sync.
                if (repoBatches.map { it.id }.toSet() != batches.map { it.id }.toSet()) {
                    OrderRepository.updateOrder(loadedOrder, false, false)
                    Log.d("DeliveryTaskDetail", "★★★ 批次列表已同步到 OrderRepository: ${batches.size} 个批次")
                }
            } else {
                order = null
            }

            // 首次进入时后台从云端拉取最新数据
            if (ApiConfig.isConfigured() && !initialPullDone) {
                Log.d("OrderDetail", "★★★ 首次进入，后台从云端拉取最新数据...")
                val pullResult = ApiSyncService.pullAllData()
                initialPullDone = true
                Log.d("OrderDetail", "★★★ 云端拉取结果: success=${pullResult.success}")
                if (pullResult.success) {
                    // 重新加载最新数据
                    OrderRepository.getOrderById(orderId)?.let {
                        // Batches are reloaded as well, because the pull may have changed them.
                        order = it.copy(deliveryBatches = DeliveryRepository.activeBatchesForOrder(it))
                    }
                }
            }
        } catch (e: Exception) {
            // If an exception hits after `order` was already set, the screen keeps that value. The
            // repository is read again only when nothing has loaded yet.
            e.printStackTrace()
            // 异常时也要确保 order 不为 null，使用已有的数据
            if (order == null) {
                OrderRepository.getOrderById(orderId)?.let {
                    order = it.copy(deliveryBatches = DeliveryRepository.activeBatchesForOrder(it))
                }
            }
        }
    }

    // 按配送任务同步批次状态与配送凭证
    LaunchedEffect(order?.id) {
        // Copies a delivery task's state onto one batch. If no task is found, the lookup fails or
        // the result is empty, the batch comes back unchanged.
        suspend fun updateBatchFromTask(
            repository: DeliveryTaskRepository,
            context: Context,
            batch: DeliveryBatch
        ): DeliveryBatch {
            val taskId = batch.taskId
            // A batch that already stores a task ID is looked up directly. Otherwise the task is
            // searched for by batch ID.
            val result = if (taskId != null) {
                repository.getTaskById(taskId)
            } else {
                repository.getTaskByBatchId(batch.id)
            }
            val task = result.getOrNull() ?: return batch
            // Only completed, in-progress and accepted tasks change the batch status. Example:
            // COMPLETED becomes DELIVERED, ACCEPTED becomes IN_PROGRESS, and any other task status
            // keeps the batch's current status.
            val newStatus = when (task.status) {
                TaskStatus.COMPLETED -> DeliveryStatus.DELIVERED
                TaskStatus.IN_PROGRESS, TaskStatus.ACCEPTED -> DeliveryStatus.IN_PROGRESS
                else -> batch.deliveryStatus
            }
            // Task proofs use `imageUrl` and fall back to `imageUri`. A blank description is
            // replaced by the localized delivery-voucher text, and a missing location becomes an
            // empty string.
            val taskProofs = task.deliveryProofs.map { proof ->
                DeliveryProof(
                    proof.id,
                    batch.id,
                    proof.imageUrl ?: proof.imageUri,
                    proof.createdAt,
                    proof.location ?: "",
                    proof.description.ifBlank { context.getString(R.string.order_delivery_voucher) },
                    proof.type.displayName
                )
            }
            val existingProofIds = batch.deliveryProofs.map { it.id }.toSet()
            // Only proofs whose IDs the batch doesn't already have are appended. Running the sync
            // again never duplicates proofs, and existing proofs are never replaced.
            val newProofs = taskProofs.filter { it.id !in existingProofIds }
            Log.d("OrderDetail", "批次状态已同步: ${batch.id}, 状态: $newStatus, 凭证: ${taskProofs.size}")
            return batch.copy(
                deliveryStatus = newStatus,
                deliveryPerson = task.driverName ?: batch.deliveryPerson,
                deliveryProofs = batch.deliveryProofs + newProofs
            )
        }

        // Takes a snapshot before the per-batch task fetches, which suspend one after another.
        val orderToSync = order ?: return@LaunchedEffect
        val syncedBatches = orderToSync.deliveryBatches.map { updateBatchFromTask(taskRepository, context, it) }
        // Maps each original batch to its synced copy using data-class equality.
        val syncedByOriginal = orderToSync.deliveryBatches.zip(syncedBatches).toMap()
        // Reads `order` again because a refresh or an edit may have replaced it during the
        // fetches.
        val latestOrder = order ?: return@LaunchedEffect
        val syncedOrder = latestOrder.copy(
            deliveryBatches = latestOrder.deliveryBatches.map { syncedByOriginal[it] ?: it }
        )
        if (syncedOrder != latestOrder) {
            order = syncedOrder
            // Batches are written into the repository's own copy when there is one. Other fields
            // the repository holds are kept, and only `deliveryBatches` is replaced.
            val repoOrder = OrderRepository.getOrderById(syncedOrder.id) ?: syncedOrder
            OrderRepository.updateOrder(repoOrder.copy(deliveryBatches = syncedOrder.deliveryBatches), syncToCloud = false)
            println("OrderDetailScreen: 已将同步后的批次状态保存到仓库")
        }
    }

    // 监听页面回到前台，刷新数据
    DisposableEffect(lifecycleOwner) {
        // `LifecycleRegistry` replays events up to the current state when an observer is added. So
        // a screen that is already resumed also gets one `ON_RESUME` right after registering.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // 页面回到前台，触发数据刷新
                println("OrderDetailScreen: 页面回到前台，触发数据刷新")
                refreshTrigger++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer on dispose keeps a finished screen from bumping a trigger it
            // no longer owns.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // 按补货与退货汇总每个商品的订单总量
    LaunchedEffect(order) {
        val orderForTotals = order ?: return@LaunchedEffect
        val itemIds = orderForTotals.items.map { it.id }.toSet()
        val restockedByItem = orderForTotals.restockRecords
            .flatMap { it.items }
            .groupBy { it.orderItemId }
            .mapValues { (_, items) -> items.sumOf { it.quantity } }
        val returnedByItem = orderForTotals.returnRecords
            .flatMap { it.items }
            .groupBy { it.orderItemId }
            .mapValues { (_, items) -> items.sumOf { it.quantity } }
        for (item in orderForTotals.items) {
            val restocked = restockedByItem[item.id] ?: 0.0
            val returned = returnedByItem[item.id] ?: 0.0
            // Clamped at zero and truncated by `toInt`. Example: ordered 10, restocked 3.5 and
            // returned 5 gives 8.5, which is stored as 8. Returning 12 of 10 stores 0.
            val total = (item.quantity + restocked - returned).coerceAtLeast(0.0)
            DeliveryRepository.setTotalOrderQuantity(item.id, total.toInt())
        }
        // 只存在于补货记录中的商品
        for ((itemId, restocked) in restockedByItem) {
            // Items added only by restock have no base quantity, so their total is restocked minus
            // returned. Returns for an item that is neither ordered nor restocked are never
            // written.
            if (itemId !in itemIds) {
                val total = (restocked - (returnedByItem[itemId] ?: 0.0)).coerceAtLeast(0.0)
                DeliveryRepository.setTotalOrderQuantity(itemId, total.toInt())
            }
        }
    }

    // Returning early means none of the state declared below exists until an order loads. If
    // `order` becomes null again, that state is forgotten and starts fresh later.
    if (order == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.orders_empty), style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(16.dp))
                Button(onClick = { navController?.navigateUp() }) {
                    Text(stringResource(R.string.common_back))
                }
            }
        }
        return
    }

    // Not null here, because the null case returned above.
    val currentOrder = order!!
    var showCreateBatchDialog by remember { mutableStateOf(false) }
    var selectedBatchForDetail by remember { mutableStateOf<DeliveryBatch?>(null) }
    var batchForStatusEdit by remember { mutableStateOf<DeliveryBatch?>(null) }
    // One more than the highest existing batch number, not the count of batches. Example: batches
    // 1, 2 and 4 give 5, and no batches give 1.
    val nextBatchNumber = remember(currentOrder.deliveryBatches) {
        if (currentOrder.deliveryBatches.isEmpty()) 1 else currentOrder.deliveryBatches.maxOf { it.batchNumber } + 1
    }
    // Set once from the remarks at first composition. Later changes to the order's remarks do not
    // reset it.
    var remarksText by remember { mutableStateOf(currentOrder.remarks ?: "") }
    var showRemarksEditor by remember { mutableStateOf(false) }
    var showReturnDialog by remember { mutableStateOf(false) }
    var showEditReturnDialog by remember { mutableStateOf(false) }
    var recordToEdit by remember { mutableStateOf<ReturnRecord?>(null) }
    var previewProofUrl by remember { mutableStateOf<String?>(null) }
    var pendingReturnRecord by remember { mutableStateOf<ReturnRecord?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var recordToDelete by remember { mutableStateOf<ReturnRecord?>(null) }
    var recordForProof by remember { mutableStateOf<ReturnRecord?>(null) }
    var showDeleteRestockDialog by remember { mutableStateOf(false) }
    var recordToDeleteRestock by remember { mutableStateOf<RestockRecord?>(null) }
    // Holds the order that the next "create document" result will write. The header's save action
    // and snapshot export both use the one launcher, so this field tells the callback which order
    // to render.
    var pendingOrderPdfSave by remember { mutableStateOf<Order?>(null) }
    var showOrderSnapshots by remember { mutableStateOf(false) }
    var showOperationLog by remember { mutableStateOf(false) }

    // ===== 退货凭证选择 Launcher =====
    val proofPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null && recordForProof != null) {
            // The picked content is copied to permanent storage. If the copy returns null, the raw
            // content URI string is stored instead.
            val proofUri = FileUtils.saveReturnProofToPermanentStorage(context, uri)?.toString() ?: uri.toString()
            val proofs = recordForProof!!.proofs + ReturnProof(photoUrl = proofUri)
            val updatedRecord = recordForProof!!.copy(proofs = proofs)
            // Replaces the record by ID and leaves every other return record as it is.
            val updatedRecords = currentOrder.returnRecords.map {
                if (it.id == recordForProof!!.id) updatedRecord else it
            }
            updateOrderAndSync(
                context,
                scope,
                currentOrder.copy(returnRecords = updatedRecords),
                appString(R.string.odr_voucher)
            )
            Toast.makeText(context, context.getString(R.string.order_proof_added), Toast.LENGTH_SHORT).show()
            refreshTrigger++
        }
    }

    // ===== PDF 保存到文件 Launcher =====
    val saveOrderPdfLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri: Uri? ->
        val orderToSave = pendingOrderPdfSave
        // Cleared before the result is checked. A cancelled picker then can't leave a stale order
        // for the next save.
        pendingOrderPdfSave = null
        if (uri != null && orderToSave != null) {
            scope.launch {
                saveOrderPdfToUri(context, orderToSave, uri)
            }
        }
    }

    var showReceiptViewer by remember { mutableStateOf(false) }
    var showPrintMenu by remember { mutableStateOf(false) }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(colors.pageBackground), contentAlignment = Alignment.TopStart) {
        // 渐变背景
        val bgH = 340.dp
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(bgH)
            .background(Brush.verticalGradient(listOf<Color>(colors.gradientEnd, colors.gradientStart, colors.pageBackground))))
        val detailMaxWidth = LayoutUtils.getDetailMaxWidth()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // `widthIn` comes before `fillMaxWidth`, so on wide layouts the column fills only up
            // to `detailMaxWidth`. Infinity means no cap.
            Column(modifier = Modifier
                .then(if (detailMaxWidth != Dp.Infinity) Modifier.widthIn(max = detailMaxWidth) else Modifier)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = horizontalPadding, vertical = 14.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                val receiptYearSettings = ReceiptYearSettingsStore.current
                // Computes receipt numbering over every order and then takes this order's entry.
                // It is recomputed only when this order or the receipt-year settings change, and
                // is null if the calculator has no entry for this ID.
                val receiptInfo = remember(currentOrder, receiptYearSettings) {
                    ReceiptYearCalculator.calculate(OrderRepository.getAllOrders())[currentOrder.id]
                }

                // ===== 顶部区域 =====
                OrderDetailHeader(
                    order = currentOrder,
                    receiptSequenceInfo = receiptInfo,
                    isInTwoPaneMode = isInTwoPaneMode,
                    onBackClick = { navController?.navigateUp() },
                    onEditClick = { navController?.navigate("edit_order/${currentOrder.id}") },
                    onRestockClick = remember { { showRestockDialog = true } },
                    onQrCodeClick = remember { { showQrCodeDialog = true } },
                    onSnapshotClick = remember { { showOrderSnapshots = true } },
                    onOperationLogClick = remember { { showOperationLog = true } },
                    onSaveOrderPdfClick = {
                        pendingOrderPdfSave = currentOrder
                        saveOrderPdfLauncher.launch(appString(R.string.auto_l10n_a0696791a731, currentOrder.orderNumber))
                    },
                    onPrintSettingsClick = {
                        val section = if (PrintSettingsRepository.getSettings(context).defaultOutputMode == PrintOutputMode.BLUETOOTH) "bluetooth" else "system"
                        navController?.navigate("print_settings?section=$section")
                    },
                    onPrintMenuToggle = remember { { showPrintMenu = !showPrintMenu } },
                    showPrintMenu = showPrintMenu,
                    scope = scope,
                    context = context
                )
                Spacer(Modifier.height(16.dp))
                // ===== 状态卡片：显示所有状态 =====
                OrderStatusCard(currentOrder)

                // The order with normalized payments is written to state right away, so the card
                // reflects the change before the triggered reload reads the repository.
                OrderPaymentRecordsCard(currentOrder) { updated ->
                    updateOrderAndSync(context, scope, updated, "付款记录")
                    order = updated.withNormalizedPayments()
                    refreshTrigger++
                }

                CustomerInfoCard(currentOrder, context)

                OrderItemsCard(
                    currentOrder,
                    remember { { record: RestockRecord -> editingRecord = record } },
                    remember {
                        { record: RestockRecord ->
                            recordToDeleteRestock = record
                            showDeleteRestockDialog = true
                        }
                    }
                )

                DeliveryBatchesCard(
                    currentOrder,
                    {
                        // When the order still has quantity to deliver, the first batch that is
                        // neither delivered nor cancelled is opened instead of creating a parallel
                        // batch. The create dialog opens only if no such batch exists. A fully
                        // delivered order shows a toast instead.
                        if (OrderDeliveryProgress.hasRemaining(currentOrder)) {
                            // 已有未完成批次时直接进入该批次
                            val activeBatch = currentOrder.deliveryBatches.firstOrNull {
                                it.deliveryStatus != DeliveryStatus.DELIVERED && it.deliveryStatus != DeliveryStatus.CANCELLED
                            }
                            if (activeBatch != null) {
                                Toast.makeText(
                                    context,
                                    appString(R.string.auto_l10n_cc6ffbcc2dfe, activeBatch.batchNumber),
                                    Toast.LENGTH_LONG
                                ).show()
                                selectedBatchForDetail = activeBatch
                                navController?.navigate("delivery_batch_detail/${activeBatch.id}?orderId=${currentOrder.id}&print=false")
                            } else {
                                showCreateBatchDialog = true
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.odc_cannot_create_when_complete), Toast.LENGTH_LONG).show()
                        }
                    },
                    { batch: DeliveryBatch ->
                        selectedBatchForDetail = batch
                        navController?.navigate("delivery_batch_detail/${batch.id}?orderId=${currentOrder.id}&print=false")
                    },
                    remember { { batch: DeliveryBatch -> batchForStatusEdit = batch } }
                )

                // The viewer is drawn as an overlay further down, at the end of this composable.
                PaperReceiptsCard(currentOrder, remember { { showReceiptViewer = true } })

                // The card is hidden when there are no return records. The export button below
                // follows the same rule.
                if (currentOrder.returnRecords.isNotEmpty()) {
                    ReturnRecordsCard(
                        currentOrder,
                        { record: ReturnRecord ->
                            recordForProof = record
                            proofPickerLauncher.launch("image/*")
                        },
                        remember {
                            { record: ReturnRecord ->
                                recordToEdit = record
                                showEditReturnDialog = true
                            }
                        },
                        remember {
                            { record: ReturnRecord ->
                                recordToDelete = record
                                showDeleteDialog = true
                            }
                        },
                        remember { { url: String -> previewProofUrl = url } }
                    )
                }

                // The card passes back the new remarks text. It is saved with a copy of the
                // current order and then reloaded through the trigger.
                RemarksCard(currentOrder.remarks ?: "") { newRemarks ->
                    updateOrderAndSync(context, scope, currentOrder.copy(remarks = newRemarks), "备注")
                    refreshTrigger++
                    Toast.makeText(context, context.getString(R.string.order_notes_saved), Toast.LENGTH_SHORT).show()
                }

                // ===== 退货操作 =====
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    shape = RoundedCornerShape(40.dp),
                    color = colors.cardBackground,
                    shadowElevation = 0.dp
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                painter = hejiPainter(R.drawable.heji_utility_refresh),
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = Color.Unspecified
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                stringResource(R.string.order_return_ops),
                                color = colors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.5.sp
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = remember { { showReturnDialog = true } },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            shape = RoundedCornerShape(28.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.error)
                        ) {
                            Text(stringResource(R.string.order_return_action))
                        }
                        if (currentOrder.returnRecords.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = ExportReturnPdfAction(context, currentOrder),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary),
                                border = BorderStroke(1.dp, colors.primary)
                            ) {
                                Text(stringResource(R.string.order_return_export))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(80.dp))
            }
        }
    }

    // ===== 批次状态修改弹窗 =====
    batchForStatusEdit?.let { selectedBatch ->
        StatusChangeDialog(
            selectedBatch.deliveryStatus,
            { newStatus: DeliveryStatus ->
                if (DeliveryRepository.getDeliveryBatchById(selectedBatch.id) == null) {
                    // A batch known only from the order is registered with `DeliveryRepository`
                    // first, so the status update below has an entry to change. This happens
                    // synchronously, before the coroutine starts.
                    DeliveryRepository.addDeliveryBatch(selectedBatch, false)
                }
                scope.launch {
                    val updatedBatch = selectedBatch.copy(deliveryStatus = newStatus)
                    DeliveryRepository.updateDeliveryBatch(updatedBatch)
                    // The local order shows the new status at once. The triggered reload then
                    // takes the batch list from `DeliveryRepository` again.
                    val updatedOrder = currentOrder.copy(
                        deliveryBatches = currentOrder.deliveryBatches.map { if (it.id == updatedBatch.id) updatedBatch else it }
                    )
                    order = updatedOrder
                    batchForStatusEdit = null
                    refreshTrigger++
                }
            },
            remember { { batchForStatusEdit = null } }
        )
    }

    // ===== 创建批次弹窗 =====
    if (showCreateBatchDialog) {
        // Gets `nextBatchNumber` for numbering the new batch. On success the created batch is
        // ignored here, and the reload picks it up from the repository.
        CreateBatchDialog(
            remember { { showCreateBatchDialog = false } },
            { _: DeliveryBatch ->
                showCreateBatchDialog = false
                refreshTrigger++
                Toast.makeText(context, context.getString(R.string.order_batch_created), Toast.LENGTH_SHORT).show()
            },
            currentOrder.id,
            nextBatchNumber
        )
    }

    // ===== 补货弹窗 =====
    if (showRestockDialog) {
        RestockDialog(
            currentOrder,
            { restockItems ->
                val record = RestockRecord(
                    orderId = currentOrder.id,
                    items = restockItems,
                    createdAt = System.currentTimeMillis()
                )
                // The record is stamped with the current time and applied through `withRestock`.
                // Comparing the status before and after decides which toast is shown.
                val updatedOrder = currentOrder.withRestock(record)
                updateOrderAndSync(context, scope, updatedOrder, "加购")
                showRestockDialog = false
                refreshTrigger++
                if (updatedOrder.status != currentOrder.status) {
                    Toast.makeText(context, context.getString(R.string.order_restock_to_delivery), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, context.getString(R.string.order_restock_success), Toast.LENGTH_SHORT).show()
                }
            },
            remember { { showRestockDialog = false } }
        )
    }

    // ===== 编辑补货记录弹窗 =====
    if (editingRecord != null) {
        // Replaces the restock record by ID and keeps its ID and timestamp. Only its items change.
        EditRestockRecordDialog(
            currentOrder,
            editingRecord!!,
            remember { { editingRecord = null } },
            { updatedItems ->
                val updatedRecord = editingRecord!!.copy(items = updatedItems)
                val updatedRecords = currentOrder.restockRecords.map {
                    if (it.id == editingRecord!!.id) updatedRecord else it
                }
                updateOrderAndSync(context, scope, currentOrder.copy(restockRecords = updatedRecords), "加购记录")
                editingRecord = null
                refreshTrigger++
                Toast.makeText(context, context.getString(R.string.order_restock_updated), Toast.LENGTH_SHORT).show()
            }
        )
    }

    // ===== 删除补货记录确认 =====
    if (showDeleteRestockDialog && recordToDeleteRestock != null) {
        // Reads `recordToDeleteRestock` again at click time. If it was cleared meanwhile, nothing
        // is deleted and the dialog still closes.
        AlertDialog(
            onDismissRequest = remember { { showDeleteRestockDialog = false } },
            confirmButton = {
                Button(
                    onClick = {
                        val record = recordToDeleteRestock
                        if (record != null) {
                            val updatedOrder = currentOrder.copy(
                                restockRecords = currentOrder.restockRecords.filter { it.id != record.id }
                            )
                            updateOrderAndSync(context, scope, updatedOrder, "加购记录")
                        }
                        showDeleteRestockDialog = false
                        recordToDeleteRestock = null
                        refreshTrigger++
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.error)
                ) {
                    Text(stringResource(R.string.common_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { showDeleteRestockDialog = false } }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.order_delete_restock_title)) },
            text = { Text(stringResource(R.string.order_delete_restock_message)) }
        )
    }

    // ===== 删除退货记录确认 =====
    if (showDeleteDialog && recordToDelete != null) {
        // Removes the return record by ID and leaves the other records in order.
        AlertDialog(
            onDismissRequest = remember { { showDeleteDialog = false } },
            confirmButton = {
                Button(
                    onClick = {
                        val record = recordToDelete
                        if (record != null) {
                            val updatedOrder = currentOrder.copy(
                                returnRecords = currentOrder.returnRecords.filter { it.id != record.id }
                            )
                            updateOrderAndSync(context, scope, updatedOrder, "退货记录")
                        }
                        showDeleteDialog = false
                        recordToDelete = null
                        refreshTrigger++
                    }
                ) {
                    Text(stringResource(R.string.common_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { showDeleteDialog = false } }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.order_delete_return_title)) },
            text = { Text(stringResource(R.string.order_delete_return_message)) }
        )
    }

    // ===== 退货凭证预览 =====
    if (previewProofUrl != null) {
        // `previewProofUrl` is both the open flag and the image source, so clearing it closes the
        // dialog.
        AlertDialog(
            onDismissRequest = remember { { previewProofUrl = null } },
            confirmButton = {
                TextButton(onClick = remember { { previewProofUrl = null } }) {
                    Text(stringResource(R.string.common_close))
                }
            },
            title = { Text(stringResource(R.string.order_return_voucher)) },
            text = {
                Box(modifier = Modifier.fillMaxWidth()) {
                    AsyncImage(
                        model = previewProofUrl,
                        contentDescription = stringResource(R.string.order_return_voucher),
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        )
    }

    // ===== 纸质回单查看 =====
    if (showReceiptViewer) {
        // The receipt list passed back by the viewer is ignored. The screen only bumps the trigger
        // and re-reads the order, receipts included, from the repository.
        PaperReceiptViewer(
            currentOrder,
            remember { { showReceiptViewer = false } },
            remember { { _: List<PaperReceipt> -> refreshTrigger += 1 } }
        )
    }

    // ===== 退货弹窗 =====
    if (showReturnDialog) {
        // A new record is appended with the current time, the remark and proofs from the dialog,
        // and the same order ID.
        ReturnDialog(
            currentOrder,
            { items, remark, proofs ->
                val record = ReturnRecord(
                    orderId = currentOrder.id,
                    items = items,
                    createdAt = System.currentTimeMillis(),
                    remark = remark,
                    proofs = proofs
                )
                val updatedOrder = currentOrder.copy(returnRecords = currentOrder.returnRecords + record)
                updateOrderAndSync(context, scope, updatedOrder, "退货")
                Toast.makeText(context, context.getString(R.string.od_return_success), Toast.LENGTH_SHORT).show()
                showReturnDialog = false
                refreshTrigger++
            },
            remember { { showReturnDialog = false } }
        )
    }

    // ===== 编辑退货记录弹窗 =====
    if (showEditReturnDialog && recordToEdit != null) {
        // Unlike most edits, this one writes the updated order into state directly and does not
        // bump `refreshTrigger`.
        EditReturnDialog(
            recordToEdit!!,
            { updatedRecord: ReturnRecord ->
                val updatedRecords = currentOrder.returnRecords.map {
                    if (it.id == updatedRecord.id) updatedRecord else it
                }
                val updatedOrder = currentOrder.copy(returnRecords = updatedRecords)
                order = updatedOrder
                updateOrderAndSync(context, scope, updatedOrder, "退货记录")
                Toast.makeText(context, context.getString(R.string.od_return_updated), Toast.LENGTH_SHORT).show()
                showEditReturnDialog = false
                recordToEdit = null
            },
            remember {
                {
                    showEditReturnDialog = false
                    recordToEdit = null
                }
            }
        )
    }

    // ===== 订单二维码 =====
    if (showQrCodeDialog) {
        OrderQrCodeDialog(currentOrder, remember { { showQrCodeDialog = false } })
    }

    // ===== 操作日志 =====
    if (showOperationLog) {
        OrderOperationLogDialog(currentOrder, remember { { showOperationLog = false } })
    }

    // ===== 订单快照 =====
    if (showOrderSnapshots) {
        // Creating a snapshot stamps `updatedAt` and saves through `updateOrderAndSync`. That
        // function compares against the last snapshot before it adds one of its own.
        OrderSnapshotsDialog(
            currentOrder,
            remember { { showOrderSnapshots = false } },
            {
                val snapshot = OrderSnapshotCodec.create(
                    currentOrder,
                    context.getString(R.string.order_snapshot_default_reason),
                    MerchantApplication.currentUserDisplayName
                )
                val updatedOrder = currentOrder.copy(
                    updatedAt = System.currentTimeMillis(),
                    snapshots = currentOrder.snapshots + snapshot
                )
                updateOrderAndSync(context, scope, updatedOrder, context.getString(R.string.order_snapshot_title))
                order = updatedOrder
                refreshTrigger++
                Toast.makeText(context, context.getString(R.string.order_snapshot_created), Toast.LENGTH_SHORT).show()
            },
            { snapshot ->
                scope.launch {
                    exportOrderSnapshot(context, snapshot)
                }
            },
            { snapshot ->
                val snapshotOrder = snapshot.restoreOrder()
                pendingOrderPdfSave = snapshotOrder
                saveOrderPdfLauncher.launch("${snapshotOrder.orderNumber}-V${snapshot.version}.pdf")
            },
            { snapshot ->
                scope.launch {
                    shareOrderSnapshotPdf(context, snapshot)
                }
            }
        )
    }
}

/**
 * Not tied to any screen, so uploads and cloud sync keep running after the user leaves. The
 * `SupervisorJob` keeps one failed sync from cancelling the others.
 */
private val orderSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

// Saves an edited order locally right away, then uploads local photos and syncs the order
// to the cloud in the background.
internal fun updateOrderAndSync(
    context: Context,
    scope: CoroutineScope,
    order: Order,
    successMessage: String? = null
) {
    // ★★★ 先更新时间字段 ★★★
    val now = System.currentTimeMillis()
    // The action label is the passed message, or the generic "order updated" text when it is null.
    // It is stored with the snapshot together with the current user's display name.
    val currentUserName = MerchantApplication.currentUserDisplayName
    val actionMessage = successMessage ?: context.getString(R.string.od_order_updated)
    val snapshot = OrderSnapshotCodec.create(order, actionMessage, currentUserName)
    val lastSnapshot = order.snapshots.lastOrNull()
    // A snapshot is added only when its frozen JSON differs from the last one's. An order with no
    // snapshots always gets one. Saving the same content twice in a row adds only one snapshot.
    val shouldAppendSnapshot = lastSnapshot?.frozenOrderJson != snapshot.frozenOrderJson

    var updatedOrder = order.copy(
        updatedAt = now,
        snapshots = if (shouldAppendSnapshot) order.snapshots + snapshot.copy(createdAt = now) else order.snapshots
    )
    
    // ★★★ 立即同步到本地（不阻塞） ★★★
    OrderRepository.updateOrder(updatedOrder, syncToCloud = false)
    SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
    
    android.util.Log.d("OrderDetail", "★★★ 订单已立即保存到本地，退货${updatedOrder.returnRecords.size}条，加购${updatedOrder.restockRecords.size}条，批次${updatedOrder.deliveryBatches.size}个")
    
    // ★★★ 后台异步上传照片+同步云端（不阻塞 UI） ★★★
    orderSyncScope.launch {
        val orderWithTimestamp = updatedOrder
        // Without API configuration the background job stops here, and the local save above is the
        // only effect.
        if (!ApiConfig.isConfigured()) return@launch
        // 上传纸质小票照片
        val uploadedPaperReceipts = updatedOrder.paperReceipts.map { receipt ->
            if (receipt.photoUri.isNotBlank() && !receipt.photoUri.startsWith("http")) {
                val url = ApiStorageService.uploadOrderMedia(receipt.photoUri, "paper_receipt_${receipt.id}")
                if (url != null) receipt.copy(photoUri = url) else receipt
            } else receipt
        }
        
        // 上传退货照片
        val uploadedReturnRecords = updatedOrder.returnRecords.map { record ->
            val uploadedProofs = record.proofs.map { proof ->
                if (proof.photoUrl.isNotBlank() && !proof.photoUrl.startsWith("http")) {
                    val url = ApiStorageService.uploadOrderMedia(proof.photoUrl, "return_proof_${proof.id}")
                    if (url != null) proof.copy(photoUrl = url) else proof
                } else proof
            }
            record.copy(proofs = uploadedProofs)
        }
        
        updatedOrder = updatedOrder.copy(
            paperReceipts = uploadedPaperReceipts,
            returnRecords = uploadedReturnRecords
        )
        // The second local write happens only if an upload swapped a URL. It passes
        // `adjustInventory = false` because only photo URLs changed.
        if (updatedOrder != orderWithTimestamp) {
            // ★★★ 照片URL替换后重新更新本地 ★★★
            OrderRepository.updateOrder(updatedOrder, syncToCloud = false, adjustInventory = false)
            SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
        }

        val localLatestBeforeSync = OrderRepository.getOrderById(orderWithTimestamp.id)
        val localUpdatedAt = localLatestBeforeSync?.updatedAt ?: 0L
        val currentUpdatedAt = updatedOrder.updatedAt ?: 0L
        // If another save stored a newer `updatedAt` while photos uploaded, that newer copy is
        // synced instead. It keeps this call's batches, receipts and return records. Example: this
        // call stamped 1000 and another edit stored 1005, so the 1005 version goes to the cloud
        // with these lists.
        if (localUpdatedAt > currentUpdatedAt && localLatestBeforeSync != null) {
            updatedOrder = localLatestBeforeSync.copy(
                deliveryBatches = updatedOrder.deliveryBatches,
                paperReceipts = updatedOrder.paperReceipts,
                returnRecords = updatedOrder.returnRecords
            )
        }
        
        val result = ApiSyncService.syncSingleOrder(updatedOrder, useOrderDataDirectly = true)
        android.util.Log.d("OrderDetail", "★★★ 云端同步结果: success=${result.success}, message=${result.message}")
        // The toast is shown only for calls that passed a message and only when the sync
        // succeeded. It is posted through the caller's scope, so it doesn't appear once that
        // screen's scope has been cancelled.
        if (result.success && successMessage != null) {
            // 同步成功时显示提示
            scope.launch(Dispatchers.Main) {
                showOrderSyncedToast(context)
            }
        }
    }
}

/**
 * Shows the order's visible operation log. It starts from the logs that can be computed now, then
 * replaces them after the operator list is refreshed.
 */
@Composable
private fun OrderOperationLogDialog(
    order: Order,
    onDismiss: () -> Unit
) {
    // Keyed on the order, so a new order value resets the list to that order's logs.
    val logs = remember(order) {
        mutableStateOf(OrderOperationLogbook.visibleLogs(order))
    }
    // Reload the visible logs once the shop's operator list has been refreshed.
    LaunchedEffect(order.id) {
        ShopOperatorIdentity.refreshMembers()
        logs.value = OrderOperationLogbook.visibleLogs(order)
    }
    OperationLogDialog(
        title = stringResource(R.string.od_operation_log),
        emptyText = stringResource(R.string.od_operation_log_empty),
        items = logs.value.map {
            // Maps each log entry one-to-one into the item type the shared dialog renders.
            OperationLogItem(
                summary = it.summary,
                operatorName = it.operatorName,
                operatorRole = it.operatorRole,
                occurredAt = it.occurredAt,
                operatorId = it.operatorId
            )
        },
        onDismiss = onDismiss
    )
}
