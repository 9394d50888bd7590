package com.caldaria.merchant.ui.screens.delivery

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import java.io.File
import java.util.UUID

// 顶级工具函数
private fun loadBatchFromLocal(batchId: String): DeliveryBatch? {
    val fromStore = DeliveryRepository.getDeliveryBatchById(batchId)
    if (fromStore != null) return fromStore

    val batches = OrderRepository.getAllOrders()
        .flatMap { it.deliveryBatches }
    val localBatch = batches.find { it.id == batchId }

    if (localBatch != null) {
        // Caches the batch found in the orders so the next lookup is served by the first check.
        DeliveryRepository.addDeliveryBatch(localBatch)
    }
    return localBatch
}

internal fun createTempImageUri(context: Context): Uri? {
    // Try each candidate directory in turn until a temp file can be created there
    val directories = listOfNotNull(
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        context.filesDir,
        context.cacheDir,
        context.externalCacheDir
    )

    // Directories are tried in this order, and listOfNotNull has already dropped any external
    // directory that is unavailable, so the list may be shorter than four.
    for (dir in directories) {
        try {
            if (!dir.exists()) dir.mkdirs()

            val fileName = "delivery_proof_${System.currentTimeMillis()}.jpg"
            val tempFile = File(dir, fileName)
            tempFile.createNewFile()

            if (tempFile.exists()) {
                val authority = "${context.packageName}.fileprovider"
                // The authority must match the FileProvider declared for this package.
                // getUriForFile throws if the directory is not covered by its paths, and the catch
                // then moves on to the next directory.
                val uri = FileProvider.getUriForFile(context, authority, tempFile)
                Log.d("BatchDetail", "★★★ 成功创建临时文件: ${tempFile.absolutePath}")
                return uri
            }
        } catch (e: Exception) {
            Log.w("BatchDetail", "在目录 ${dir.absolutePath} 创建临时文件失败: ${e.message}")
            continue
        }
    }

    Log.e("BatchDetail", "★★★ 所有目录都无法创建临时文件")
    // Null means no directory could hold the file, so callers must handle having no capture Uri.
    return null
}

internal fun mapBatchDeliveryItems(batch: DeliveryBatch): List<DeliveryItem> {
    return batch.items.map { orderItem ->
        DeliveryItem(
            id = "temp_item_${UUID.randomUUID()}",
            batchId = batch.id,
            productId = orderItem.productId,
            quantity = orderItem.quantity.toInt(),
            unit = orderItem.unit,
            productName = orderItem.productName,
            pricePerUnit = orderItem.price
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
    // The format is stored before the check so it is still set after the permission dialog
    // returns.
    pendingReceiptFormat.value = format
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        onLoadPrinters()
    } else {
        showBluetoothPermissionDialog.value = true
    }
}

@SuppressLint("MissingPermission")
@Composable
fun DeliveryBatchDetailScreen(
    shopId: String,
    orderId: String,
    batchId: String,
    onNavigateBack: () -> Unit,
    onNavigateToBatches: (String) -> Unit,
    onNavigateToLogistics: (String, String) -> Unit,
    onNavigateToCostDetail: (String, String) -> Unit
) {
}
