package com.caldaria.merchant.ui.screens

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderSnapshotCodec
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Saves an edited order locally right away, then uploads local photos and syncs the order
// to the cloud in the background.
private fun updateOrderAndSync(
    context: Context,
    scope: CoroutineScope,
    order: Order,
    successMessage: String? = null
) {
    // ★★★ 先更新时间字段 ★★★
    val now = System.currentTimeMillis()
    val currentUserName = MerchantApplication.currentUserDisplayName
    val actionMessage = successMessage ?: context.getString(R.string.od_order_updated)
    val snapshot = OrderSnapshotCodec.create(order, actionMessage, currentUserName)
    val lastSnapshot = order.snapshots.lastOrNull()
    // A snapshot is appended only when the frozen order JSON differs from the last one, so saving
    // an unchanged order adds no duplicate. An order with no snapshots always gets one.
    val shouldAppendSnapshot = lastSnapshot?.frozenOrderJson != snapshot.frozenOrderJson

    var updatedOrder = order.copy(
        updatedAt = now,
        snapshots = if (shouldAppendSnapshot) order.snapshots + snapshot.copy(timestamp = now) else order.snapshots
    )
    
    // ★★★ 立即同步到本地（不阻塞） ★★★
    OrderRepository.updateOrder(updatedOrder, syncToCloud = false)
    SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
    
    android.util.Log.d("OrderDetail", "★★★ 订单已立即保存到本地，退货${updatedOrder.returnRecords.size}条，加购${updatedOrder.restockRecords.size}条，批次${updatedOrder.deliveryBatches.size}个")
    
    // ★★★ 后台异步上传照片+同步云端（不阻塞 UI） ★★★
    scope.launch {
        // This keeps the pre-upload copy so the check below can tell whether any photo URL was
        // replaced.
        val orderWithTimestamp = updatedOrder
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
        if (updatedOrder != orderWithTimestamp) {
            // ★★★ 照片URL替换后重新更新本地 ★★★
            OrderRepository.updateOrder(updatedOrder, syncToCloud = false, authoritative = false)
            SharedPrefsHelper.saveOrders(OrderRepository.getAllOrders())
        }

        val localLatestBeforeSync = OrderRepository.getOrderById(orderWithTimestamp.id)
        val localUpdatedAt = localLatestBeforeSync?.updatedAt ?: 0L
        val currentUpdatedAt = updatedOrder.updatedAt ?: 0L
        // If another save landed while photos uploaded, its newer fields win, but this call's
        // batches, receipts and return records (with uploaded URLs) still overlay it. A missing
        // local order counts as updatedAt 0, so it never wins.
        if (localUpdatedAt > currentUpdatedAt && localLatestBeforeSync != null) {
            updatedOrder = localLatestBeforeSync.copy(
                deliveryBatches = updatedOrder.deliveryBatches,
                paperReceipts = updatedOrder.paperReceipts,
                returnRecords = updatedOrder.returnRecords
            )
        }
        
        val result = ApiSyncService.syncSingleOrder(updatedOrder, force = true)
        android.util.Log.d("OrderDetail", "★★★ 云端同步结果: success=${result.success}, message=${result.message}")
        // The toast appears only when the caller passed a message, and it is posted to the main
        // dispatcher.
        if (result.success && successMessage != null) {
            // 同步成功时显示提示
            scope.launch(Dispatchers.Main) {
                showOrderSyncedMessage(context)
            }
        }
    }
}
