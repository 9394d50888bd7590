/*
 * Shows an order's paper receipt photos in a full-screen dialog with a two-column grid capped at
 * ten, and lets the user add photos from the camera or gallery, delete them after confirming, and
 * open them in a zoomable viewer. PaperReceiptViewer owns the state holders and passes several of
 * them to ReceiptGridContent, so grid taps change the same flags that show the delete
 * confirmation, the source options and the image viewer. Each add or delete changes the local list
 * first, then hands the whole new list to syncReceiptsToCloud. That function saves locally,
 * uploads photos that are not http URLs, saves again and syncs the order. Results come back
 * through onSyncedReceipts, which merges them into the shown list by receipt id. ReceiptItem draws
 * one tile with its own loading, error and retry state.
 */
package com.caldaria.merchant.ui.components

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.SharedPrefsHelper
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 纸质收据查看器
 * 显示已上传的纸质收据列表，支持图片预览、拍照和上传
 */
@Composable
fun PaperReceiptViewer(
    order: Order,
    onDismiss: () -> Unit,
    onReceiptsUpdated: (List<PaperReceipt>) -> Unit
) {
    // Used by the toasts, the camera temp-file helper and the grid's add action.
    val context = LocalContext.current
    // Formats the upload time shown in the delete confirmation, for example 2 digits each for
    // month, day, hour and minute in the device locale.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    // The scope is tied to this composable, so sync coroutines launched here are cancelled once
    // the viewer leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // 状态管理
    val receiptsState = remember { mutableStateOf(order.paperReceipts) }
    // Delegates to receiptsState, the same holder handed to the grid, so both read and write one
    // list.
    var receipts by receiptsState
    val initialReceiptCount = remember { order.paperReceipts.size }
    var showPhotoOptions by remember { mutableStateOf(false) }
    // Passed to the grid along with the index holder. Only the index is read here, to open the
    // preview at the tapped receipt.
    val selectedReceiptState = remember { mutableStateOf<PaperReceipt?>(null) }
    // A non-null value is what shows the delete confirmation. Clearing it closes the dialog.
    val pendingDeleteState = remember { mutableStateOf<PaperReceipt?>(null) }
    var pendingDeleteReceipt by pendingDeleteState
    // Set from the grid. The preview also needs a non-empty list before it shows.
    val showImageViewerState = remember { mutableStateOf(false) }
    var showImageViewer by showImageViewerState
    // Starts at 0 and is still read with a fallback of 0, so the preview opens on the first
    // receipt when no index was chosen.
    val selectedReceiptIndexState = remember { mutableStateOf<Int?>(0) }
    // Shared with the grid, so its add button can open the source-option dialog below.
    val showUploadDialogState = remember { mutableStateOf(false) }
    var showUploadDialog by showUploadDialogState
    // Saveable, unlike the other flags, so the target URI of a pending camera capture survives
    // activity recreation while the camera app is in front.
    var temporaryPhotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var showInfoDialog by remember { mutableStateOf(false) }
    // Set only when the camera permission request is denied.
    var showPermissionDialog by remember { mutableStateOf(false) }
    // Replaces each shown receipt with the synced copy that has the same id and keeps the rest.
    // For example, shown [A(local), B] and synced [A(http)] give [A(http), B]. A synced receipt
    // whose id is no longer shown, such as one deleted during the upload, is not added back, but
    // the caller still receives the full synced list.
    val onSyncedReceipts: (List<PaperReceipt>) -> Unit = { synced ->
        receipts = receipts.map { current -> synced.find { it.id == current.id } ?: current }
        onReceiptsUpdated(synced)
    }

    // 添加照片的辅助函数
    fun onPhotoAdded(photoUris: List<String>) {
        // Keeps the total at ten or fewer. With 9 shown and 2 incoming the sum is 11, so this
        // branch runs.
        if (receipts.size + photoUris.size > 10) {
            // In that example this gives 1, so only the first incoming URI is added and the rest
            // are dropped.
            val remainingSlots = 10 - receipts.size
            // With 10 already shown this is 0, so nothing is added or synced, but the toast below
            // still appears.
            if (remainingSlots > 0) {
                // 只添加剩余可用的数量
                val newReceipts = photoUris.take(remainingSlots).map { uri ->
                    PaperReceipt(
                        photoUri = uri,
                        uploadDate = System.currentTimeMillis(),
                        orderId = order.id
                    )
                }
                // The list is replaced rather than mutated, so Compose sees a new value and
                // recomposes the grid and the counter.
                receipts = receipts + newReceipts
                // 立即更新UI并同步到云端
                syncReceiptsToCloud(coroutineScope, order, onSyncedReceipts, receipts)
            }
            // Shown whenever the incoming photos would pass the cap, whether or not some of them
            // were added.
            Toast.makeText(context, appString(R.string.auto_l10n_98b8f4e1e79a), Toast.LENGTH_SHORT).show()
        } else {
            // Within the cap, every incoming URI becomes a receipt stamped with the current time
            // and the order id.
            val newReceipts = photoUris.map { uri ->
                PaperReceipt(
                    photoUri = uri,
                    uploadDate = System.currentTimeMillis(),
                    orderId = order.id
                )
            }
            // The sync call right after this reads the just-assigned list, so it gets the new
            // receipts too.
            receipts = receipts + newReceipts
            // 立即更新UI并同步到云端
            syncReceiptsToCloud(coroutineScope, order, onSyncedReceipts, receipts)
        }
        // Closes the source dialog in both branches, even when nothing was added.
        showUploadDialog = false
    }

    // 相机启动器
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && temporaryPhotoUri != null) {
            // The target URI was stored before launch, and TakePicture reports success only, so
            // the stored URI is the one to add.
            onPhotoAdded(listOf(temporaryPhotoUri!!.toString()))
            // Cleared so a later result cannot add the same file again.
            temporaryPhotoUri = null
        }
    }

    // 相册选择启动器
    val pickPhotoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The gallery returns null when the user cancels, and then nothing changes.
            onPhotoAdded(listOf(uri.toString()))
        }
    }

    // 权限请求启动器
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // 权限获取成功，启动相机
            launchCamera(context, { uri ->
                temporaryPhotoUri = uri
                // launchCamera passes null when the temp file could not be made. It has already
                // shown a toast, so the camera is simply not launched.
                if (uri != null) {
                    // The camera writes the photo into this URI. The result callback above then
                    // reads it from temporaryPhotoUri.
                    takePictureLauncher.launch(uri)
                }
            })
        } else {
            // 权限被拒绝
            showPermissionDialog = true
        }
    }

    // Read once here and passed down, so the helper composables share one theme palette.
    val colors = AppTheme.colors

    // 全屏对话框
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Fills the whole window because the dialog does not use the platform width or fit system
        // windows. The gradient box below is drawn first, behind the column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.pageBackground)
        ) {
            // Header 渐变背景
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                colors.primary,
                                colors.primary.copy(alpha = 0.1f)
                            )
                        )
                    )
            )

            // Draws over the gradient. The status-bar padding keeps the title row clear of the
            // status bar, since the dialog draws behind system bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 标题栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // 返回按钮
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .background(
                                color = Color.White.copy(alpha = 0.2f),
                                shape = CircleShape
                            )
                            .size(40.dp)
                    ) {
                        // Decorative only, so it has no content description. The IconButton
                        // carries the click.
                        Icon(
                            painter = hejiPainter(R.drawable.heji_navigation_back_symbolic),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }

                    // Gap between the round back button and the title.
                    Spacer(modifier = Modifier.width(12.dp))

                    // 标题
                    Text(
                        text = stringResource(R.string.prv_title),
                        color = colors.textOnPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // 内容区域
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                ) {
                    // 订单摘要卡片
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = colors.cardBackground
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        // Shows the order number, customer name and total. It is read-only and
                        // does not depend on the receipt list.
                        OrderSummaryContent(colors = colors, order = order)
                    }

                    // 主要内容 - 卡片列表
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = colors.cardBackground
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                    ) {
                        // Receives the viewer's state holders, so the grid opens the viewer, asks to
                        // delete and opens the source options itself.
                        ReceiptGridContent(
                            colors, receiptsState, selectedReceiptState, selectedReceiptIndexState,
                            showImageViewerState, pendingDeleteState, context, showUploadDialogState
                        )
                    }
                }
            }
        }
    }

    // 删除确认对话框
    pendingDeleteReceipt?.let { receipt ->
        AlertDialog(
            onDismissRequest = {
                pendingDeleteReceipt = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        val updatedReceipts = receipts.filter { it.id != receipt.id }
                        receipts = updatedReceipts
                        pendingDeleteReceipt = null
                        syncReceiptsToCloud(coroutineScope, order, onSyncedReceipts, updatedReceipts)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.error
                    ),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    // The confirm label reuses the dialog's title string.
                    Text(text = stringResource(R.string.paper_receipt_delete_title))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteReceipt = null }) {
                    // Cancel only clears pendingDeleteReceipt and leaves the list as it was.
                    Text(
                        text = stringResource(android.R.string.cancel),
                        color = colors.textSecondary
                    )
                }
            },
            icon = {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_warning),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
            },
            title = {
                Text(
                    text = stringResource(R.string.paper_receipt_delete_title),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // General warning text. The receipt-specific line comes next.
                    Text(
                        text = stringResource(R.string.paper_receipt_delete_message),
                        color = colors.textSecondary,
                        lineHeight = 21.sp
                    )
                    // Fills the string's argument with the receipt's upload time, formatted with
                    // dateFormat.
                    Text(
                        text = stringResource(
                            R.string.paper_receipt_delete_date,
                            dateFormat.format(Date(receipt.uploadDate))
                        ),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = colors.cardBackground,
            tonalElevation = 0.dp
        )
    }

    // 上传选项弹窗（用于本页面的独立弹窗）
    if (showUploadDialog) {
        // Both dismiss paths clear showUploadDialog, the same flag the grid's add button sets.
        Dialog(
            onDismissRequest = {
                showUploadDialog = false
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // Takes 90% of the width, and its height follows the two option buttons.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentHeight(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                // Each option closes this dialog before launching. Taking a photo first asks for
                // the camera permission, and the permission result decides whether launchCamera
                // runs.
                ReceiptSourceOptions(
                    onTakePhoto = {
                        showUploadDialog = false
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    },
                    onPickPhoto = {
                        showUploadDialog = false
                        pickPhotoLauncher.launch("image/*")
                    }
                )
            }
        }
    }

    // 处理中提示（不可关闭）
    if (showInfoDialog) {
        // An empty dismiss handler plus the disabled back and outside dismissal mean only code
        // that clears showInfoDialog can close it.
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            // A fixed 100dp white square that frames the spinner.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(Color.White, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Indeterminate, because no progress value is tracked.
                CircularProgressIndicator()
            }
        }
    }

    // 权限提示对话框
    if (showPermissionDialog) {
        // Every dismiss path only clears the flag. The permission is not requested again from
        // here.
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = { showPermissionDialog = false }) {
                    // OK and Cancel do the same thing here.
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showPermissionDialog = false }) {
                    // Same action as OK. It is kept so the dialog has a dismiss button.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(R.string.prv_camera_permission_title))
            },
            text = {
                Text(stringResource(R.string.prv_camera_permission_message))
            }
        )
    }

    // 图片预览
    if (showImageViewer && receipts.isNotEmpty()) {
        // Clicks outside do not close the preview, so it closes only by back press, its own
        // dismiss callback or swipe.
        Dialog(
            onDismissRequest = { showImageViewer = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Both lists are built from the same receipts in the same order, so currentIndex
            // points to the same receipt in each. Stored photoUri strings are parsed back into Uri
            // objects.
            ZoomableImageViewer(
                imageUris = receipts.map { Uri.parse(it.photoUri) },
                receiptIds = receipts.map { it.id },
                currentIndex = selectedReceiptIndexState.value ?: 0,
                onDismiss = { showImageViewer = false },
                enableSwipeToDismiss = true // 启用下拉关闭功能
            )
        }
    }
}

// ========== 辅助组件 ==========

/**
 * 订单摘要内容
 */
@Composable
private fun OrderSummaryContent(
    colors: AppColors,
    order: Order
) {
    // Padding sits inside the summary card set up by the caller.
    Column(modifier = Modifier.padding(16.dp)) {
        // Order number as the bold first line.
        Text(
            text = order.orderNumber,
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // Small gap between the number line and the detail line.
        Spacer(modifier = Modifier.height(4.dp))
        // Customer name and total, with the total fixed to two decimals in the device locale, for
        // example 12.5 shown as 12.50.
        Text(
            text = "${order.customerName}  ¥${String.format(Locale.getDefault(), "%.2f", order.totalAmount)}",
            color = colors.textSecondary,
            fontSize = 14.sp
        )
    }
}

/**
 * 收据网格内容
 */
@Composable
private fun ReceiptGridContent(
    colors: AppColors,
    receipts: MutableState<List<PaperReceipt>>,
    selectedReceipt: MutableState<PaperReceipt?>,
    selectedReceiptIndex: MutableState<Int?>,
    showImageViewer: MutableState<Boolean>,
    pendingDeleteReceipt: MutableState<PaperReceipt?>,
    context: android.content.Context,
    showUploadDialog: MutableState<Boolean>
) {
    // The grid fills whatever height the parent card gives it through its weight.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Header row: the counter takes the free width and pushes the add button to the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Current count against the cap of ten used in onPhotoAdded, for example 3/10.
            Text(
                text = "${receipts.value.size}/10",
                color = colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            // The handler is remembered per context, so the same object is reused across
            // recompositions. It is given the state holders themselves, not snapshots of their
            // values.
            Button(
                onClick = remember(context) { PaperReceiptAddAction(context, receipts, showUploadDialog) },
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                shape = RoundedCornerShape(14.dp)
            ) {
                // The button label is a separate composable that takes the palette.
                PaperReceiptAddPhotoLabel(colors)
            }
        }
        // Gap between the header row and the grid.
        Spacer(modifier = Modifier.height(12.dp))
        // Two fixed columns. The grid items come from PaperReceiptGridContent, which gets the
        // holders it needs to select, preview and mark receipts for deletion.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = PaperReceiptGridContent(
                receipts, selectedReceipt, selectedReceiptIndex, showImageViewer, pendingDeleteReceipt
            )
        )
    }
}

/**
 * 上传选项内容（拍照/相册选择）
 */
@Composable
private fun ReceiptSourceOptions(
    onTakePhoto: () -> Unit,
    onPickPhoto: () -> Unit
) {
    // Only two options. The caller decides what each one launches.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        // Full width so the whole row can be tapped.
        TextButton(onClick = onTakePhoto, modifier = Modifier.fillMaxWidth()) {
            Text("拍照")
        }
        // Gallery option, with the same layout as the camera option.
        TextButton(onClick = onPickPhoto, modifier = Modifier.fillMaxWidth()) {
            Text("从相册选择")
        }
    }
}

/**
 * 单个收据项
 * 显示图片、操作按钮和错误状态，支持重试
 */
@Composable
fun ReceiptItem(
    receipt: PaperReceipt,
    onViewClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // Needed to build the Coil ImageRequest.
    val context = LocalContext.current
    // Starts true so the spinner overlay shows before the first load callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    // Set by the load listener when a load fails, and cleared on start, success or retry.
    var hasError by remember { mutableStateOf(false) }
    var isRetrying by remember { mutableStateOf(false) }
    // Counts retries and also serves as a key, so each increment rebuilds the image request.
    var retryCount by remember { mutableStateOf(0) }

    // Can be null, and then the tile shows a grey placeholder instead of loading an image.
    val previewModel = rememberReceiptPreviewModel(receipt, "receipt_grid")
    // Keyed on the id and the model, so the log lines run once per receipt and again whenever the
    // preview model changes.
    LaunchedEffect(receipt.id, previewModel) {
        Log.d("PaperReceiptViewer", "加载票据项: ID=${receipt.id}, photoUri=${receipt.photoUri}")
        if (previewModel != null) {
            // The model is checked only through its string form. An http or https prefix is logged
            // as remote, and anything else as local.
            val stringValue = previewModel.toString()
            val isHttpUrl = stringValue.startsWith("http://") || stringValue.startsWith("https://")
            Log.d("PaperReceiptViewer", "预览模型类型: ${if (isHttpUrl) "HTTP" else "Local"}, model=$stringValue")
        } else {
            Log.w("PaperReceiptViewer", "photoUri为空或无效")
        }
    }

    // 重试函数
    fun retryLoading() {
        // At most three retries. After the third, the retry button does nothing and the error
        // overlay stays.
        if (retryCount < 3) {  // 限制重试次数
            // Resets the flags before the reload, so the spinner replaces the error overlay at
            // once.
            isRetrying = true
            isLoading = true
            hasError = false
            // Changes the key below, so Compose discards the old AsyncImage and starts a new
            // request.
            retryCount += 1
        }
    }

    // The whole fixed-size tile is clickable and opens the preview, just like the eye button.
    Box(
        modifier = Modifier
            .size(width = 150.dp, height = 180.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .clickable { onViewClick() }
    ) {
        // 加载图片，重试次数变化时重新加载
        if (previewModel != null) {
            // Keying on retryCount and previewModel forces a new AsyncImage, and so a fresh
            // request, when either changes. For example, retryCount going from 0 to 1 reloads the
            // image even though the model is the same.
            key(retryCount, previewModel) {
                // The listener callbacks drive the loading and error overlays. Separate drawables
                // cover the placeholder, null-data and error states, and memory and disk caching
                // are both on.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(previewModel)
                        .crossfade(true)
                        .placeholder(ColorDrawable(0xFFD3D3D3.toInt()))
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .allowHardware(false) // 禁用硬件位图
                        .fallback(ColorDrawable(0xFFE0E0E0.toInt()))
                        .error(ColorDrawable(0xFFFF9E80.toInt()))
                        .listener(
                            onStart = {
                                isLoading = true
                                hasError = false
                            },
                            onError = { _, result ->
                                Log.e(
                                    "PaperReceiptViewer",
                                    "票据图片加载失败: ID=${receipt.id}, model=$previewModel, error=${result.throwable.message}"
                                )
                                isLoading = false
                                hasError = true
                                isRetrying = false
                            },
                            onSuccess = { _, _ ->
                                Log.d("PaperReceiptViewer", "票据图片加载成功: ID=${receipt.id}")
                                isLoading = false
                                hasError = false
                                isRetrying = false
                            }
                        )
                        .build(),
                    contentDescription = appString(R.string.auto_l10n_750101af574e),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        } else {
            // 如果没有有效的图片URI，显示占位图
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFE0E0E0))
            )
            // A null model leaves the tile in the error state, so the retry overlay is drawn over
            // the grey box.
            hasError = true // 标记为无效URI
        }

        // 操作按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(Color.Black.copy(alpha = 0.6f))
                .align(Alignment.BottomCenter)
        ) {
            // The action bar's two buttons are spaced evenly across the bottom strip.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Same action as tapping the tile.
                IconButton(
                    onClick = onViewClick
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_visibility_symbolic),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
                // Passes the delete request up to the caller and does not remove anything itself.
                IconButton(
                    onClick = onDeleteClick
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_action_delete_symbolic),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
            }
        }

        // 加载状态指示
        if (isLoading) {
            // Declared after the action bar, so in this Box it is drawn on top of it and covers
            // the whole tile while loading.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                // Small white spinner sized for the 150x180 tile.
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
        }

        // 加载失败指示
        if (hasError) {
            // Drawn last, so it covers both the image and the action bar while hasError is true.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFFFECB3).copy(alpha = 0.7f)), // 浅黄色背景
                contentAlignment = Alignment.Center
            ) {
                // Stacks the icon, the text and the retry button in the center.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // 警告图标
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_warning),
                        contentDescription = appString(R.string.prv_load_failed),
                        modifier = Modifier.size(40.dp),
                        tint = Color.Unspecified
                    )
                    // Gap between the icon and the failure text.
                    Spacer(modifier = Modifier.height(8.dp))
                    // 文字：加载失败
                    Text(
                        text = stringResource(R.string.prv_load_failed),
                        color = Color(0xFFFF6D00), // 橙色文字
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // Gap between the text and the retry button.
                    Spacer(modifier = Modifier.height(8.dp))
                    // 重试按钮 - 白色背景橙色文字橙色描边
                    OutlinedButton(
                        onClick = { retryLoading() },
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .size(60.dp, 30.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.White.copy(alpha = 0.9f),
                            contentColor = Color(0xFFFF6D00)
                        ),
                        border = BorderStroke(1.dp, Color(0xFFFF6D00)), // 橙色描边
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        // The button shows only an icon, sized 12dp to fit the 60x30 button.
                        Icon(
                            painter = hejiPainter(R.drawable.heji_navigation_refresh_symbolic),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color(0xFFFF6D00)
                        )
                    }
                }
            }
        }
    }
}

/**
 * 启动相机
 */
private fun launchCamera(context: android.content.Context, onResult: (Uri?) -> Unit) {
    // Any exception from creating the file is caught, so the permission callback always gets a
    // result, either a URI or null.
    try {
        // Asks FileUtils for a temp image URI with the given prefix. A null result is handled as a
        // failure below.
        val photoUri = FileUtils.createImageTempFile(context, "receipt_")
        // A non-null URI goes straight back to the caller, which launches the camera with it.
        if (photoUri != null) {
            // The caller stores the URI before launching, so the capture result can find it.
            onResult(photoUri)
        } else {
            // Shows a fixed toast for the null case and reports no URI.
            Toast.makeText(context, appString(R.string.auto_l10n_8a93cf305572), Toast.LENGTH_SHORT).show()
            // With null, the caller stores null and does not open the camera.
            onResult(null)
        }
    } catch (e: Exception) {
        // Logs the message only, without the stack trace.
        Log.e("PaperReceiptViewer", "启动相机失败: ${e.message}")
        // The toast string is formatted with the exception message as its argument.
        Toast.makeText(context, appString(R.string.auto_l10n_138a631868b0, e.message), Toast.LENGTH_SHORT).show()
        // Reports failure the same way as the null case, so the caller has one path.
        onResult(null)
    }
}

// Lets one receipt sync run at a time, so syncs save in the order they were started.
private val receiptSyncMutex = Mutex()

/**
 * 同步收据到云端
 * 先上传图片获取公网URL，然后保存订单（包含这些URL），确保同步时使用的是云端URL
 */
private fun syncReceiptsToCloud(
    coroutineScope: CoroutineScope,
    order: Order,
    onReceiptsUpdated: (List<PaperReceipt>) -> Unit,
    updatedReceipts: List<PaperReceipt>
) {
    // Each call launches a new coroutine in the caller's scope, and all of them queue on one mutex
    // shared across calls.
    coroutineScope.launch { receiptSyncMutex.withLock {
        // The count is of the list passed in. After a delete it is the list without the deleted
        // receipt.
        Log.d("PaperReceiptViewer", "★★★ 开始同步票据到云端，票据数: ${updatedReceipts.size}")

        // 1. 立即更新本地订单
        val updatedOrderLocal = order.copy(
            paperReceipts = updatedReceipts,
            updatedAt = System.currentTimeMillis()
        )
        // Rebuilds the order from the order value passed in and replaces its receipts with the
        // given list, so the saved list is always exactly what this call received.
        OrderRepository.updateOrder(updatedOrderLocal, false, false)
        // Writes every order from the repository to shared prefs, not just this one.
        SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())

        // 通知UI已更新（此时为本地URI）
        onReceiptsUpdated(updatedReceipts)

        // 2. 如果API已配置，上传需要公网URL的资源
        if (ApiConfig.isConfigured()) {
            // 2.1 处理每个票据的图片上传（先上传再获取公网URL）
            val uploadedReceipts = updatedReceipts.map { receipt ->
                if (receipt.photoUri.isNotBlank() && !receipt.photoUri.startsWith("http")) {
                    // Only non-blank URIs without an http prefix reach this point, so receipts
                    // already uploaded are passed through unchanged.
                    Log.d("PaperReceiptViewer", "★★★ 上传票据图片: ${receipt.photoUri}")
                    // The name comes from the receipt id, so uploading the same receipt again uses
                    // the same name.
                    val fileName = "paper_receipt_${receipt.id}"
                    // Runs one receipt after another inside the locked coroutine, so each upload
                    // finishes before the next starts.
                    val uploadedUrl = ApiStorageService.uploadOrderMedia(receipt.photoUri, fileName)
                    // A null result means the upload failed. That receipt keeps its local URI and
                    // is tried again on the next sync.
                    if (uploadedUrl != null) {
                        Log.d("PaperReceiptViewer", "★★★ 票据图片上传成功: $uploadedUrl")
                        // Only photoUri changes, so the id still matches and onSyncedReceipts can
                        // merge it.
                        receipt.copy(photoUri = uploadedUrl)
                    } else {
                        // Local path kept. Later receipts are still uploaded.
                        Log.e("PaperReceiptViewer", "★★★ 票据图片上传失败，保留本地路径")
                        // Unchanged receipt, so a mixed list of local and remote URIs can be
                        // saved.
                        receipt
                    }
                } else receipt
            }

            // 2.2 用上传后的公网URL更新订单，并保存到本地
            val updatedOrderWithCloudUrls = updatedOrderLocal.copy(
                paperReceipts = uploadedReceipts
            )
            // Saves over the local-URI version saved in step 1, using the same updatedAt value.
            OrderRepository.updateOrder(updatedOrderWithCloudUrls, false, false)
            // Writes all orders to shared prefs again, now with the remote URLs.
            SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
            // onReceiptsUpdated is called again here, so the uploaded URLs reach the caller and the
            // receipts state as well as the repository and shared prefs.
            onReceiptsUpdated(uploadedReceipts)
            // Logged after both the save and the callback have run.
            Log.d("PaperReceiptViewer", "★★★ 已保存带云端URL的订单到本地")

            // 2.3 使用订单中的收据数据同步到云端
            val syncResult = ApiSyncService.syncSingleOrder(updatedOrderWithCloudUrls, true)
            // The sync result is only logged. A failure is not retried or shown to the user here.
            Log.d("PaperReceiptViewer", "★★★ 票据同步结果: success=${syncResult.success}, message=${syncResult.message}")
        }
    } }
}
