package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "ApiSyncService"

/** 同步单个订单到云端（包含其送货批次） */
internal suspend fun syncSingleOrder(
    order: Order,
    useOrderDataDirectly: Boolean = false,
    skipMediaUpload: Boolean = false
): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // A null updatedAt is enqueued as the current time. Enqueuing happens outside the try, so any
    // later exception has an entry to mark failed.
    UnifiedSyncOutbox.enqueueAsync("ORDER", order.id, order.orderNumber, order.updatedAt ?: System.currentTimeMillis(), order.shopId, order.userId)
    try {
        // 直接使用内存订单数据，只过滤软删除批次，不做云端合并
        val orderToSync = if (useOrderDataDirectly) {
            Log.d(TAG, "★★★ syncSingleOrder: 直接使用传入的订单数据")
            DeliveryRepository.stripDeletedBatches(order)
        } else {
            // Otherwise the batches come from DeliveryRepository's visible set, not from those
            // carried on the order.
            val activeBatches = DeliveryRepository.activeBatchesForOrder(order)
            Log.d(TAG, "★★★ syncSingleOrder: 可见批次 ${activeBatches.size} 个")
            order.copy(deliveryBatches = activeBatches)
        }
        Log.d(TAG, "★★★ syncSingleOrder: 同步订单 ${orderToSync.orderNumber}, 批次数=${orderToSync.deliveryBatches.size}, skipMedia=$skipMediaUpload")
        // skipMediaUpload=true 时跳过图片上传
        var orderForPush = orderToSync
        if (!skipMediaUpload) {
            try {
                // Deleted orders are pushed without uploading their media.
                val mediaResult = if (orderToSync.isDeleted) {
                    orderToSync
                } else {
                    ApiSyncService.ensureOrderMediaUploaded(orderToSync)
                }
                // 如果URL被替换（上传成功），立即写回本地存储
                if (mediaResult != orderToSync) {
                    // pushCloud = false keeps this local write from starting another push. Batches
                    // and the whole unfiltered list are saved too, so local copies carry the
                    // replaced URLs.
                    OrderRepository.updateOrder(mediaResult, broadcast = false, pushCloud = false)
                    for (batch in mediaResult.deliveryBatches) {
                        DeliveryRepository.addDeliveryBatch(batch, false)
                    }
                    SharedPrefsHelper.saveOrders(OrderRepository.allOrdersUnfiltered)
                    Log.d(TAG, "★★★ syncSingleOrder: 云端URL已保存回本地")
                }
                orderForPush = mediaResult
            } catch (e: Exception) {
                // A media failure does not stop the sync: the order is pushed with its pre-upload
                // URLs.
                Log.e(TAG, "★★★ syncSingleOrder: 图片上传失败，使用原订单数据", e)
            }
        }
        val json = JSONObject().apply {
            put("orders", JSONArray().apply {
                put(ApiSyncService.toOrderJson(orderForPush))
            })
        }
        // ★★★ DEBUG: 打印同步JSON
        Log.d(TAG, "★★★ syncSingleOrder: JSON=${json.toString().take(500)}")
        val request = Request.Builder()
            .url("https://backend.example/api/sync/push")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()
        val response = ApiConfig.httpClient.newCall(request).execute()
        val body = response.body?.string()
        // ★★★ DEBUG: 打印响应
        Log.d(TAG, "★★★ syncSingleOrder: 响应=${response.code}, body=$body")
        if (response.isSuccessful) {
            // Acknowledges by the caller's order, not orderForPush. A null updatedAt acknowledges
            // with Long.MAX_VALUE, not the time used at enqueue.
            UnifiedSyncOutbox.acknowledgeAsync("ORDER", order.id, order.updatedAt ?: Long.MAX_VALUE)
            Log.d(TAG, "★★★ syncSingleOrder: 同步成功!")
            ApiSyncService.SyncResult(true, "订单同步成功", 1)
        } else {
            Log.e(TAG, "★★★ syncSingleOrder: 同步失败 code=${response.code}")
            // A null body is recorded as an empty string.
            UnifiedSyncOutbox.failedAsync("ORDER", order.id, "HTTP ${response.code}: ${(body ?: "").take(220)}")
            ApiSyncService.SyncResult(false, "同步失败: ${response.code}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "★★★ syncSingleOrder: 订单同步异常", e)
        UnifiedSyncOutbox.failedAsync("ORDER", order.id, e.message ?: "订单同步异常")
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
