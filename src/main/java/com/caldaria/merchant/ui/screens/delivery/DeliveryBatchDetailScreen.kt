/*
 * Shows one delivery batch, lets the user change its status, items, driver, remarks, proof photos
 * and signature, and prints its delivery note. The batch is loaded once per batchId into
 * batchState. Every edit builds a copied batch and passes it to saveBatch, which writes it to
 * DeliveryRepository, saves that store, then replaces or appends the batch inside its order and
 * hands the order to updateOrderAndSync. Dialogs are driven by boolean or nullable state flags and
 * composed only after the main Scaffold, once the batch is known to exist. Printing goes through
 * PrintHelper for system print, or BluetoothOrderPrinter after a format is stored in
 * pendingReceiptFormat and the Bluetooth permission is settled.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.Manifest
import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.ui.screens.delivery.components.AddRemarksDialog
import com.caldaria.merchant.ui.screens.delivery.components.AssignDriverDialog
import com.caldaria.merchant.ui.screens.delivery.components.EditBatchProductsDialog
import com.caldaria.merchant.ui.screens.delivery.components.PhotoDetailDialog
import com.caldaria.merchant.ui.screens.delivery.components.PrintOptionsDialog
import com.caldaria.merchant.ui.screens.delivery.components.StatusChangeDialog
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.PrintHelper
import com.caldaria.merchant.ui.util.PrintPaperFormat
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import java.util.UUID

// 顶级工具函数
private fun loadBatchFromLocal(batchId: String): DeliveryBatch? {
    // The delivery store is checked first, so a batch already edited there wins over the copy held
    // inside its order.
    val fromStore = DeliveryRepository.getDeliveryBatchById(batchId)
    if (fromStore != null) return fromStore

    // Fallback path: scan every order's embedded batches, so a batch known only to OrderRepository
    // can still be opened.
    val batches = OrderRepository.getAllOrders()
        .flatMap { it.deliveryBatches }
    val localBatch = batches.find { it.id == batchId }

    if (localBatch != null) {
        // The found batch is copied into the delivery store, so later lookups and updates by id
        // hit the first branch. If neither source has the id, null is returned and the screen
        // shows its not-found text.
        DeliveryRepository.addDeliveryBatch(localBatch)
    }
    return localBatch
}

internal fun mapBatchDeliveryItems(batch: DeliveryBatch): List<DeliveryItem> {
    // Each order item becomes one DeliveryItem with a fresh random id prefixed "temp_item_", so
    // calling this twice on the same batch yields different ids. Quantity goes through toInt(),
    // giving a whole-number count.
    return batch.items.map { orderItem ->
        DeliveryItem(
            id = "temp_item_${UUID.randomUUID()}",
            batchId = batch.id,
            productId = orderItem.productId,
            quantity = orderItem.quantity.toInt(),
            unit = orderItem.unit,
            productName = orderItem.productName,
            price = orderItem.price
        )
    }
}

private fun openBluetoothPrinterPicker(
    context: android.content.Context,
    onLoadPrinters: () -> Unit,
    pendingReceiptFormat: MutableState<BluetoothReceiptFormat?>,
    showBluetoothPermissionDialog: MutableState<Boolean>,
    format: BluetoothReceiptFormat
) {
    // The format is stored before the permission check, because printBluetooth reads it from this
    // state rather than taking a parameter, including when it runs later from the permission
    // callback.
    pendingReceiptFormat.value = format
    // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S) on, so below that printing
    // proceeds at once.
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        onLoadPrinters()
    } else {
        // This only raises a flag; the caller inspects it right after this call returns and
        // launches the permission request.
        showBluetoothPermissionDialog.value = true
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MissingPermission")
@Composable
fun DeliveryBatchDetailScreen(
    shopId: String,
    orderId: String,
    batchId: String,
    onNavigateBack: () -> Unit,
    onNavigateToBatches: (String) -> Unit,
    onNavigateToLogistics: (String, String) -> Unit,
    onNavigateToCostDetail: (String, String) -> Unit,
    autoPrint: Boolean = false
) {
    // Effect callbacks and dialog lambdas below capture these locals, so they always act on the
    // state objects remembered for this screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    // Keyed on batchId, so navigating to a different batch reloads from the stores, while
    // recompositions for the same id keep the edited copy.
    val batchState = remember(batchId) { mutableStateOf(loadBatchFromLocal(batchId)) }
    // Not read in this function; it is passed to updateDeliveryBatchStatus together with
    // batchState.
    val refreshTrigger = remember { mutableStateOf(0) }
    // Holds the sync job that saveBatch passes to updateOrderAndSync on every save.
    val syncJob = remember { mutableStateOf<Job?>(null) }
    val showStatusDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val showPhotoUpload = remember { mutableStateOf(false) }
    val showSignatureDialog = remember { mutableStateOf(false) }
    val showEditItems = remember { mutableStateOf(false) }
    val showRemarksDialog = remember { mutableStateOf(false) }
    val showAssignDriver = remember { mutableStateOf(false) }
    val showPrintOptions = remember { mutableStateOf(false) }
    val showBluetoothPermissionDialog = remember { mutableStateOf(false) }
    val pendingReceiptFormat = remember { mutableStateOf<BluetoothReceiptFormat?>(null) }
    // Non-null means the photo viewer is open at that proof index; null closes it.
    val photoDetailIndex = remember { mutableStateOf<Int?>(null) }
    val remarksDraft = remember { mutableStateOf("") }
    val driverDraft = remember { mutableStateOf("") }
    // Set before the camera is launched, because TakePicture reports only success and not the file
    // it wrote.
    val currentPhotoUri = remember { mutableStateOf<Uri?>(null) }
    // Remembers that the user tapped the camera action before permission was granted, so the
    // permission callback knows to open the camera afterwards.
    val pendingCameraAction = remember { mutableStateOf(false) }
    // Checked once at first composition; afterwards only the permission callback updates it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Snapshot read once per composition; the dialogs below close over this value, so their copies
    // start from the batch as last shown.
    val batch = batchState.value

    // Writes the edited batch into the store and its order, then syncs the order (debounced).
    fun saveBatch(updated: DeliveryBatch) {
        batchState.value = updated
        DeliveryRepository.updateDeliveryBatch(updated)
        DeliveryRepository.saveData()
        // A blank orderId on the batch falls back to the route's orderId. If no order is found,
        // only the delivery store is updated and nothing is synced.
        val order = OrderRepository.getOrderById(updated.orderId.ifBlank { orderId })
        if (order != null) {
            // Replace in place when the order already embeds this batch, otherwise append it, so
            // the order never holds two entries with the same id from this path.
            val batches = if (order.deliveryBatches.any { it.id == updated.id }) {
                order.deliveryBatches.map { if (it.id == updated.id) updated else it }
            } else {
                order.deliveryBatches + updated
            }
            updateOrderAndSync(scope, syncJob, order.copy(deliveryBatches = batches))
        }
    }

    fun addProofs(uris: List<Uri>) {
        // No-op while the batch failed to load.
        val current = batchState.value ?: return
        // An empty list, as when the picker is cancelled, adds nothing and triggers no save.
        if (uris.isEmpty()) return
        // One timestamp for the whole selection, so proofs added together share the same
        // uploadTime.
        val now = System.currentTimeMillis()
        val proofs = uris.map { uri ->
            DeliveryProof(
                id = UUID.randomUUID().toString(),
                batchId = current.id,
                photoUrl = uri.toString(),
                uploadTime = now
            )
        }
        // Proofs go to the store's proof list here and also into the batch copy below, so both
        // views carry them.
        DeliveryRepository.addDeliveryProofsToBatch(current.id, proofs)
        saveBatch(current.copy(deliveryProofs = current.deliveryProofs + proofs))
    }

    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> addProofs(uris) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = currentPhotoUri.value
        // A cancelled or failed capture, or a missing target uri, adds no proof.
        if (success && uri != null) addProofs(listOf(uri))
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission.value = granted
        // Only a grant that follows a tapped camera action opens the camera; a denial leaves
        // pendingCameraAction set.
        if (granted && pendingCameraAction.value) {
            pendingCameraAction.value = false
            // The camera writes into a new temp uri; if none can be created, currentPhotoUri
            // becomes null and the camera is not launched.
            val uri = createTempImageUri(context)
            currentPhotoUri.value = uri
            if (uri != null) cameraLauncher.launch(uri)
        }
    }

    fun printSystem(format: PrintPaperFormat) {
        val current = batchState.value ?: return
        // System printing needs an Activity; with any other context this returns silently.
        val activity = context as? Activity ?: return
        scope.launch {
            PrintHelper(activity).printDeliveryNote(current, mapBatchDeliveryItems(current), format)
        }
    }

    fun printBluetooth() {
        val current = batchState.value ?: return
        // Without a format stored by openBluetoothPrinterPicker nothing is printed.
        val format = pendingReceiptFormat.value ?: return
        // Unlike saveBatch, this lookup uses only the batch's own orderId, with no fallback to the
        // route argument.
        val order = OrderRepository.getOrderById(current.orderId)
        val printer = BluetoothOrderPrinter(context)
        scope.launch {
            try {
                // The first paired printer is used with no choice offered; a missing printer or a
                // missing order both end in the same toast.
                val device = printer.getPairedPrinters().firstOrNull()
                if (device == null || order == null) {
                    Toast.makeText(context, "未找到已配对的蓝牙打印机", Toast.LENGTH_SHORT).show()
                } else {
                    printer.print(device, order, format)
                }
            } catch (e: Exception) {
                // Any exception from listing printers or printing is reported as a short toast
                // with its message.
                Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // On grant, printing resumes with the format already stored; a denial does nothing further.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) printBluetooth()
    }

    // The print=true route argument prints the delivery note once when the screen opens.
    val autoPrinted = rememberSaveable(batchId) { mutableStateOf(false) }
    // rememberSaveable keyed on batchId keeps the flag across recreation, so a rotation does not
    // print again. If the batch is null when the effect runs, no print happens and the flag stays
    // false.
    LaunchedEffect(batchId, autoPrint) {
        if (autoPrint && !autoPrinted.value && batchState.value != null) {
            autoPrinted.value = true
            printSystem(PrintPaperFormat.A4)
        }
    }

    // Print and delete actions appear only while a batch is loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (batch != null) "配送批次 #${batch.batchNumber}" else "配送批次") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = appString(R.string.back))
                    }
                },
                actions = {
                    if (batch != null) {
                        IconButton(onClick = { showPrintOptions.value = true }) {
                            Icon(Icons.Default.Print, contentDescription = "打印配送单")
                        }
                        IconButton(onClick = { showDeleteConfirmDialog.value = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "删除批次")
                        }
                    }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        if (batch == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("配送批次不存在", color = colors.textSecondary)
            }
            // Skips the section layout when the batch is missing, so everything below may use
            // batch as non-null.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BatchSection("配送状态") {
                Text(batch.deliveryStatus.displayName, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                batch.customerName.takeIf { it.isNotBlank() }?.let { Text("客户: $it", color = colors.textSecondary) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showStatusDialog.value = true }) { Text("更改状态") }
                    // The draft is reset from the batch each time, so a cancelled earlier edit
                    // does not carry over.
                    OutlinedButton(onClick = {
                        driverDraft.value = batch.deliveryPerson.orEmpty()
                        showAssignDriver.value = true
                    }) { Text(batch.deliveryPerson?.takeIf { it.isNotBlank() } ?: "指派司机") }
                }
            }
            BatchSection("配送商品") {
                batch.items.forEach { item ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(item.productName, color = colors.textPrimary)
                        Text("${item.quantity.toInt()} ${item.unit}", color = colors.textSecondary)
                    }
                }
                OutlinedButton(onClick = { showEditItems.value = true }) { Text("修改数量") }
            }
            BatchSection(appString(R.string.db_batch_remark)) {
                Text(batch.remarks.ifBlank { "无" }, color = colors.textSecondary)
                // As with the driver, the draft is refilled from the saved remarks before the
                // dialog opens.
                OutlinedButton(onClick = {
                    remarksDraft.value = batch.remarks
                    showRemarksDialog.value = true
                }) { Text("编辑备注") }
            }
            BatchSection("配送凭证") {
                batch.deliveryProofs.forEachIndexed { index, proof ->
                    Text(
                        "凭证 ${index + 1}",
                        color = colors.textPrimary,
                        modifier = Modifier.clickable { photoDetailIndex.value = index }
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The launchers and camera-permission state are handed over so the click can
                    // either open the camera or first request permission.
                    OutlinedButton(onClick = DeliveryBatchCameraAction(
                        cameraLauncher, context, cameraPermissionLauncher, showPhotoUpload,
                        hasCameraPermission, currentPhotoUri, pendingCameraAction
                    )) { Text("拍照") }
                    OutlinedButton(onClick = DeliveryBatchPickImageAction(pickImageLauncher, showPhotoUpload)) {
                        Text("相册")
                    }
                }
            }
            BatchSection("客户签名") {
                Text(
                    batch.signatureSignerName?.let { "已签名: $it" } ?: "未签名",
                    color = colors.textSecondary
                )
                OutlinedButton(onClick = { showSignatureDialog.value = true }) { Text("签名") }
            }
        }
    }

    // All dialogs below need the batch, so none is composed when it is missing.
    if (batch == null) return

    if (showStatusDialog.value) {
        // onConfirm does not reset showStatusDialog here; closing the dialog is left to
        // updateDeliveryBatchStatus, which gets the flag.
        StatusChangeDialog(
            currentStatus = batch.deliveryStatus,
            onConfirm = { newStatus ->
                scope.launch {
                    updateDeliveryBatchStatus(context, batch, newStatus, batchState, refreshTrigger, showStatusDialog)
                }
            },
            onDismiss = { showStatusDialog.value = false }
        )
    }
    if (showEditItems.value) {
        EditBatchProductsDialog(
            batchItems = batch.items,
            maxQuantityMap = batch.items.associate {
                // Upper limit per product is the quantity already in this batch plus what the
                // order item still has open; for example 3 in the batch with 5 remaining allows up
                // to 8. If two items share a productId, associate keeps the later one.
                it.productId to it.quantity.toInt() + DeliveryRepository.getRemainingQuantityForOrderItem(it.id)
            },
            onDismiss = { showEditItems.value = false },
            onSave = { items ->
                showEditItems.value = false
                saveBatch(batch.copy(items = items))
            }
        )
    }
    // Composed every time with showDialog passed through, unlike the other dialogs. The draft is
    // saved only when onSave reports true.
    AddRemarksDialog(
        showDialog = showRemarksDialog.value,
        batchRemarks = remarksDraft.value,
        onRemarksChange = { remarksDraft.value = it },
        onDismiss = { showRemarksDialog.value = false },
        onSave = { saved ->
            showRemarksDialog.value = false
            if (saved) saveBatch(batch.copy(remarks = remarksDraft.value))
        },
        context = context,
        batchId = batch.id
    )
    if (showAssignDriver.value) {
        // The chosen driver is written to both deliveryPerson and assignedDriver, so the two
        // fields stay equal after this edit.
        AssignDriverDialog(
            currentDriver = batch.deliveryPerson,
            selectedDriver = driverDraft.value,
            onDriverChange = { driverDraft.value = it },
            onDismiss = { showAssignDriver.value = false },
            onSave = { driver ->
                showAssignDriver.value = false
                saveBatch(batch.copy(deliveryPerson = driver, assignedDriver = driver))
            }
        )
    }
    // The viewer is closed before deleting, and the proof is removed from the store and from the
    // batch copy, mirroring how addProofs adds to both.
    photoDetailIndex.value?.let { index ->
        PhotoDetailDialog(
            proofs = batch.deliveryProofs,
            initialIndex = index,
            onDismiss = { photoDetailIndex.value = null },
            onDelete = { proof ->
                photoDetailIndex.value = null
                DeliveryRepository.removeDeliveryProof(proof.id)
                saveBatch(batch.copy(deliveryProofs = batch.deliveryProofs.filterNot { it.id == proof.id }))
            }
        )
    }
    if (showSignatureDialog.value) {
        // The signer name defaults to the earlier signer, then to the customer name.
        ElectronicSignatureDialog(
            defaultSignerName = batch.signatureSignerName ?: batch.customerName,
            onDismiss = { showSignatureDialog.value = false },
            onSigned = { uri, signer, signedAt ->
                showSignatureDialog.value = false
                saveBatch(
                    batch.copy(
                        signatureImageUrl = uri.toString(),
                        signatureSignerName = signer,
                        signatureSignedAt = signedAt,
                        signatureSource = "app"
                    )
                )
            }
        )
    }
    // Each choice closes the options dialog before printing starts.
    if (showPrintOptions.value) {
        PrintOptionsDialog(
            onDismiss = { showPrintOptions.value = false },
            onSystemPrint = { format ->
                showPrintOptions.value = false
                printSystem(format)
            },
            onBluetoothPrint = { format ->
                showPrintOptions.value = false
                openBluetoothPrinterPicker(context, {
                    printBluetooth()
                }, pendingReceiptFormat, showBluetoothPermissionDialog, format)
                if (showBluetoothPermissionDialog.value) {
                    // The flag is consumed right here: it is cleared and the permission request
                    // launched, and the print then continues in bluetoothPermissionLauncher.
                    showBluetoothPermissionDialog.value = false
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }
            }
        )
    }
    // Outside taps and the cancel button share one dismiss action; the confirm action gets the
    // scope, batch state and back navigation.
    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DeliveryBatchDismissDeleteDialogAction(showDeleteConfirmDialog),
            title = { Text("删除配送批次") },
            text = { Text("确定删除这个配送批次吗？") },
            confirmButton = {
                TextButton(onClick = DeliveryBatchDeleteAction(
                    scope, context, onNavigateBack, batchState, showDeleteConfirmDialog
                )) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = DeliveryBatchDismissDeleteDialogAction(showDeleteConfirmDialog)) {
                    Text(appString(R.string.cancel))
                }
            }
        )
    }
}

@Composable
private fun BatchSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Wraps a titled group in a full-width card; the content lambda runs inside a padded column,
    // so its children get the same 8dp spacing as the title.
    val colors = AppTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = colors.textPrimary)
            content()
        }
    }
}
