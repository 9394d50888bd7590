package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService.SyncResult
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "ApiSyncService"

/**
 * 同步所有数据到服务器
 * 包含图片上传功能
 *
 * @return 同步结果，包含成功标志、消息和同步的数据总数
 */
suspend fun syncAllData(): SyncResult = withContext(Dispatchers.IO) {
    // Any exception from here on, including a failure after the server accepted the push, ends up
    // in the catch below. There it marks the current scope failed in the outbox, and nothing is
    // acknowledged.
    try {
        // The login and user-id checks return before anything is read, and they do not mark the
        // outbox failed.
        if (!ApiConfig.isConfigured()) {
            return@withContext SyncResult(false, "用户未登录")
        }

        val uid = MerchantApplication.currentUserId
        if (uid.isNullOrBlank()) {
            return@withContext SyncResult(false, "用户ID为空")
        }

        val store = MerchantApplication.currentShopId
        // Pending stock-record deletes are retried before the record snapshot below is taken.
        val pendingDeletions = StockRepository.retryPendingRecordDeletes()
        if (pendingDeletions > 0) {
            Log.d(TAG, "库存流水: 已同步删除 $pendingDeletions 条本地删除记录")
        }

        val allProducts = ProductRepository.getAllProductsUnfiltered()
            .filter { ApiSyncService.matchesCurrentScope(it.shopId, it.userId, store, uid) }
        val allCustomers = CustomerRepository.getAllCustomersUnfiltered()
            .filter { ApiSyncService.matchesCurrentScope(it.shopId, it.userId, store, uid) }
        // Purchase batches and stock records are matched on shop only. The other types must also
        // match the current user.
        val allBatches = PurchaseBatchRepository.getAllBatchesUnfiltered()
            .filter { ApiSyncService.matchesCurrentShop(it.shopId, store) }
        val allRecords = StockRepository.getAllRecordsUnfiltered()
            .filter { ApiSyncService.matchesCurrentShop(it.shopId, store) }
        val allNotes = NoteRepository.getAllNotesUnfiltered()
            .filter { ApiSyncService.matchesCurrentScope(it.shopId, it.userId, store, uid) }
        val allCases = AgriServiceRepository.getAllCasesUnfiltered()
            .filter { ApiSyncService.matchesCurrentScope(it.shopId, it.userId, store, uid) }

        // Deleted entries are not filtered out. They skip media upload but still go into the JSON
        // arrays and the acknowledgements.
        val productsToUpload = allProducts
        val customersToUpload = allCustomers
        val batchesToUpload = allBatches
        val notesToUpload = allNotes
        val casesToUpload = allCases

        Log.d(TAG, "★★★ syncAllData: 商品数据 - 全部:${allProducts.size}, 已删除:${allProducts.count { it.isDeleted }}, 最终上传:${productsToUpload.size}")
        Log.d(TAG, "★★★ syncAllData: 入库批次数据 - 全部:${allBatches.size}")
        Log.d(TAG, "★★★ syncAllData: 库存记录数据 - 全部:${allRecords.size}")

        val memoryOrders = OrderRepository.getAllOrdersUnfiltered()
        val diskOrders = SharedPrefsHelper.loadOrders()
        val memoryIds = memoryOrders.map { it.id }.toSet()
        // If an order is in both memory and disk, the memory copy wins. Disk-only orders are
        // appended after the memory ones.
        val remainingOrders = diskOrders.filter { it.id !in memoryIds }
        val mergedOrders = memoryOrders + remainingOrders
        val allOrdersForSync = mergedOrders
            .filter { ApiSyncService.matchesCurrentScope(it.shopId, it.userId, store, uid) }

        Log.d(TAG, "★★★ syncAllData: 订单数据源 - 内存:${memoryOrders.size}, 磁盘:${diskOrders.size}, 合并后:${allOrdersForSync.size}, 已删除:${allOrdersForSync.count { it.isDeleted }}, 最终上传:${allOrdersForSync.size}")

        // 转换订单的交货批次
        val ordersToUploadWithDeliveries = allOrdersForSync.map { order ->
            if (order.isDeleted) order else {
                val active = DeliveryRepository.activeBatchesForOrder(order)
                Log.d(TAG, "★★★ 订单 ${order.orderNumber}: 可见批次 ${active.size} 个")
                active.forEach { batch ->
                    Log.d(TAG, "★★★   批次 ${batch.id}: remarks='${batch.remarks}', deliveryRemarks='${batch.deliveryRemarks}', proofs=${batch.deliveryProofs.size}")
                }
                order.copy(deliveryBatches = active)
            }
        }

        Log.d(TAG, "★★★ syncAllData: 本地数据 - 产品${allProducts.size}个, 客户${allCustomers.size}个, 订单${ordersToUploadWithDeliveries.size}个")

        // 处理产品图片上传
        val productsWithUploadedImages = allProducts.map { product ->
            val uploaded = if (!product.isDeleted) ApiSyncService.ensureProductImageUploaded(product) else product
            Log.d(TAG, "产品${product.name}: imageUrl=${uploaded.imageUrl}, imageUri=${uploaded.imageUri}")
            uploaded
        }

        // 处理客户图片上传
        val customersWithUploadedImages = allCustomers.map { customer ->
            val uploaded = if (!customer.isDeleted) ApiSyncService.ensureCustomerAvatarUploaded(customer) else customer
            Log.d(TAG, "客户${customer.name}: avatarUrl=${uploaded.avatarUrl}")
            uploaded
        }

        // 处理订单图片上传（上传本地图片到云端）
        val ordersWithUploadedImages = ordersToUploadWithDeliveries.map { order ->
                if (!order.isDeleted) {
                    try {
                        val uploaded = ApiSyncService.ensureOrderMediaUploaded(order)
                        // 如果返回了新对象，保存回本地
                        if (uploaded != order) {
                            OrderRepository.updateOrder(uploaded, false, false, false)
                            uploaded.deliveryBatches.forEach { batch ->
                                DeliveryRepository.addDeliveryBatch(batch, false)
                            }
                            Log.d(TAG, "★★★ 订单 ${uploaded.orderNumber} 云端URL已保存回本地")
                        }
                        uploaded
                    } catch (e: Exception) {
                        Log.e(TAG, "订单 ${order.orderNumber} 图片上传处理失败，使用原始数据", e)
                        order
                    }
                } else {
                    order
                }
            }
        // 最终保存一次到磁盘，确保所有云端URL都已持久化
        SharedPrefsHelper.saveOrders(OrderRepository.getAllOrdersUnfiltered())
        Log.d(TAG, "★★★ 准备发送的订单数量: ${ordersWithUploadedImages.size}")

        val productsArray = ApiSyncService.toProductJsonArray(productsWithUploadedImages)
        val customersArray = ApiSyncService.toCustomerJsonArray(customersWithUploadedImages)
        val ordersArray = ApiSyncService.toOrderJsonArray(ordersWithUploadedImages)
        val notesArray = ApiSyncService.toNoteJsonArray(allNotes)
        val casesArray = ApiSyncService.toAgriServiceJsonArray(allCases)
        Log.d(TAG, "★★★ JSON数据 - 产品${productsArray.length()}个, 客户${customersArray.length()}个, 订单${ordersArray.length()}个, 笔记${notesArray.length()}个")

        val json = JSONObject().apply {
            put("products", productsArray)
            put("customers", customersArray)
            put("orders", ordersArray)
            put("notes", notesArray)
            put("agriServiceCases", casesArray)
        }

        val request = Request.Builder()
            .url("https://sync-server.example/api/sync/push")
            .post(json.toString().toRequestBody(ApiSyncService.JSON))
            .build()

        val response = ApiSyncService.executeSyncPushWithRetry(request)

        // The body is read once and reused for both the error log and the parsing below.
        val body = response.body?.string()
        if (!response.isSuccessful) {
            Log.e(TAG, "同步失败: HTTP ${response.code}, 响应: $body")
            // The outbox summary keeps at most the first 220 characters of the response body.
            val summary = "HTTP ${response.code}: ${(body ?: "").take(220)}"
            UnifiedSyncOutbox.failedCurrentScopeAsync(summary)
            return@withContext SyncResult(false, "同步失败: ${response.code}")
        }

        // 解析服务器返回的同步数量
        val result = JSONObject(body ?: "{}")
        val productsCount = result.optInt("productsCount", 0)
        val customersCount = result.optInt("customersCount", 0)
        val ordersCount = result.optInt("ordersCount", 0)
        // Unlike the other counts, notes default to the local note count when the server omits
        // notesCount.
        val notesCount = result.optInt("notesCount", allNotes.size)

        // 上传扩展数据（入库批次/库存流水）
        val batchesCount = ApiSyncService.syncPurchaseBatches(allBatches)
        val recordsCount = ApiSyncService.syncStockRecords(allRecords)

        val acks = buildList {
            productsToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("PRODUCT", it.id, it.updatedAt)) }
            customersToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("CUSTOMER", it.id, it.updatedAt)) }
            // An order with a null updatedAt is acknowledged with Long.MAX_VALUE rather than left
            // out.
            ordersWithUploadedImages.forEach { add(UnifiedSyncOutbox.Acknowledgement("ORDER", it.id, it.updatedAt ?: Long.MAX_VALUE)) }
            notesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("NOTE", it.id, it.updatedAt)) }
            casesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("AGRI_SERVICE", it.id, it.updatedAt)) }
            batchesToUpload.forEach { add(UnifiedSyncOutbox.Acknowledgement("PURCHASE_BATCH", it.id, it.updatedAt)) }
            // Stock records are acknowledged without a timestamp.
            allRecords.forEach { add(UnifiedSyncOutbox.Acknowledgement("STOCK_RECORD", it.id)) }
        }
        UnifiedSyncOutbox.acknowledgeAllAsync(acks)

        // The total adds up counts reported by the server plus the two extended syncs, not local
        // list sizes.
        val totalCount = productsCount + customersCount + ordersCount + notesCount + batchesCount + recordsCount

        Log.d(TAG, "同步成功: 产品$productsCount, 客户$customersCount, 订单$ordersCount, 笔记$notesCount, 入库批次$batchesCount, 库存记录$recordsCount")

        SyncResult(true, "同步成功", totalCount)
    } catch (e: Exception) {
        Log.e(TAG, "同步异常", e)
        UnifiedSyncOutbox.failedCurrentScopeAsync(e.message ?: "同步异常")
        SyncResult(false, e.message ?: "未知错误")
    }
}
