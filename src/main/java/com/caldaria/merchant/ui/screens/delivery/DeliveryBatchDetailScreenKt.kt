/*
 * Helpers for a delivery batch detail screen. They include thin getters and setters over Compose
 * MutableState, a debounced save-and-sync routine for orders, and creation of a content Uri for a
 * new camera photo. updateOrderAndSync writes the order to OrderRepository and SharedPrefsHelper
 * at once. It then launches a coroutine on the given scope that uploads local signature and proof
 * files, saves again, and calls ApiSyncService. The syncJob state is shared across calls: each
 * call cancels the job stored there and stores its own.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

private fun readJob(state: MutableState<Job?>): Job? {
    return state.value
}

// Saves the order locally right away, then after a debounce delay uploads local media
// and syncs the order to the cloud; a newer call cancels the pending sync.
internal fun updateOrderAndSync(
    scope: CoroutineScope,
    syncJob: MutableState<Job?>,
    order: Order,
    delayMillis: Long = 1000
) {
    val currentJob = readJob(syncJob)
    if (currentJob != null) {
        currentJob.cancel()
    }
    // The timestamp is stamped once before the local save, so the local copy and the copy later
    // sent to the cloud carry the same updatedAt.
    val orderWithTs = order.copy(updatedAt = System.currentTimeMillis())
    OrderRepository.updateOrder(orderWithTs, syncToCloud = false)
    SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
    Log.d("BatchDetail", "★★★ 订单已保存到本地，批次数: ${orderWithTs.deliveryBatches.size}")

    val newJob = scope.launch {
        delay(delayMillis)
        // When the API is not configured the job ends after the delay, and the change stays only
        // in local storage.
        if (!ApiConfig.isConfigured()) return@launch
        Log.d("BatchDetail", "★★★ 开始同步订单到云端...")
        val finalBatches = orderWithTs.deliveryBatches.map { b ->
            val sigUrl = b.signatureImageUrl
            // A null or blank signature is kept as is, and a value starting with http counts as
            // already uploaded. Any other value is treated as a local path and uploaded, keeping
            // the local path if the upload returns null.
            val uploadedSig = when {
                sigUrl.isNullOrBlank() -> sigUrl
                sigUrl.startsWith("http") -> sigUrl
                else -> ApiStorageService.uploadOrderMedia(sigUrl, "customer_signature_${b.id}") ?: sigUrl
            }
            val uploadedProofs = b.deliveryProofs.map { p ->
                val url = p.photoUrl
                // Proof photos follow the same rule as the signature: only non-blank values not
                // starting with http are uploaded, and a failed upload leaves the local path in
                // place.
                if (!url.isBlank() && !url.startsWith("http")) {
                    Log.d("BatchDetail", "★★★ 上传凭证图片: $url")
                    val newUrl = ApiStorageService.uploadOrderMedia(url, "delivery_proof_${p.id}")
                    if (newUrl != null) {
                        Log.d("BatchDetail", "★★★ 凭证图片上传成功: $newUrl")
                        p.copy(photoUrl = newUrl)
                    } else p
                } else p
            }
            b.copy(deliveryProofs = uploadedProofs, signatureImageUrl = uploadedSig)
        }
        val finalOrder = orderWithTs.copy(deliveryBatches = finalBatches)
        // The order is saved a second time so that uploaded URLs replace local paths in the
        // repository and preferences even if the cloud sync fails.
        OrderRepository.updateOrder(finalOrder, syncToCloud = false)
        SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
        // Each batch is also stored in DeliveryRepository without its own sync; the cloud gets the
        // whole order through syncSingleOrder.
        for (b in finalBatches) { DeliveryRepository.addDeliveryBatch(b, syncToCloud = false) }
        val result = ApiSyncService.syncSingleOrder(finalOrder, useOrderDataDirectly = true)
        Log.d("BatchDetail", "★★★ 订单同步结果: success=${result.success}")
    }
    // The new job is kept so the next call within the delay can cancel it.
    setJob(syncJob, newJob)
}

fun readBatch(state: MutableState<DeliveryBatch?>): DeliveryBatch? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readOrder(state: MutableState<Order?>): Order? {
    return state.value
}

fun readCount(state: MutableState<Int>): Int {
    return state.value
}

fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun MutableState<DeliveryBatch?>.getBatch(): DeliveryBatch? = value

internal fun MutableState<DeliveryBatch?>.setBatch(batch: DeliveryBatch?) {
    value = batch
}

internal fun MutableState<Int>.getRefreshTrigger(): Int = value

internal fun MutableState<Int>.setRefreshTrigger(trigger: Int) {
    value = trigger
}

internal fun MutableState<Boolean>.setShowStatusDialog(show: Boolean) {
    value = show
}

internal fun MutableState<Boolean>.setShowDeleteConfirmDialog(show: Boolean) {
    value = show
}

internal fun MutableState<Boolean>.setShowPhotoUpload(show: Boolean) {
    value = show
}

internal fun MutableState<Boolean>.getHasCameraPermission(): Boolean = value

internal fun MutableState<android.net.Uri?>.setCurrentPhotoUri(uri: android.net.Uri?) {
    value = uri
}

internal fun MutableState<Boolean>.setPendingCameraAction(pending: Boolean) {
    value = pending
}

/**
 * Returns a content Uri for an empty jpg file, or null when no directory works. listOfNotNull
 * drops external directories that are unavailable.
 */
internal fun createTempImageUri(context: Context): Uri? {
    // Try each candidate directory in turn until a temp file can be created there
    val directories = listOfNotNull(
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        context.filesDir,
        context.cacheDir,
        context.externalCacheDir
    )

    for (dir in directories) {
        try {
            if (!dir.exists()) dir.mkdirs()

            // The name uses the current millisecond, so two calls in the same millisecond target
            // the same file. In that case createNewFile does not replace it, but exists() is still
            // true and the same Uri is returned.
            val fileName = "delivery_proof_${System.currentTimeMillis()}.jpg"
            val tempFile = File(dir, fileName)
            tempFile.createNewFile()

            if (tempFile.exists()) {
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider". getUriForFile throws for a directory outside that provider's
                // configured paths, and the catch then moves on to the next directory.
                val authority = "${context.packageName}.fileprovider"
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
    return null
}
