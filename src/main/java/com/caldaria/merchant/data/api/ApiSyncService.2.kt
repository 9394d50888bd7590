package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.repository.ProductRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response

object ApiSyncService {
    private const val TAG = "ApiSyncService"

    private const val AUTO_SYNC_INTERVAL_MS = 15000L

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var autoSyncJob: Job? = null
    private var dataChangeCallback: ((DataChangeEvent) -> Unit)? = null
    @Volatile
    private var isAutoSyncEnabled = false
    private val realtimeService = RealtimeService()

    // Retries only on transient gateway/server errors, with a linearly growing delay.
    private suspend fun executeSyncPushWithRetry(request: Request, maxAttempts: Int = 3): Response {
        var attempt = 1
        while (true) {
            val response = ApiConfig.httpClient.newCall(request).execute()
            // Returns on any non-5xx code or once maxAttempts is reached, so the caller always
            // gets a response it must close. With the default of 3 attempts, the waits are 350 ms
            // and then 700 ms.
            if (response.code !in setOf(500, 502, 503, 504) || attempt >= maxAttempts) {
                return response
            }
            Log.w(TAG, "同步服务暂时异常 HTTP ${response.code}，准备第 ${attempt + 1} 次重试")
            // The failed response is closed before retrying; otherwise its connection stays held
            // while the next call runs.
            response.close()
            delay(attempt * 350L)
            attempt++
        }
    }

    // Shop scope wins when known; otherwise falls back to matching by user.
    private fun matchesCurrentScope(
        entityShopId: String?,
        entityUserId: String?,
        currentShopId: String?,
        currentUserId: String?
    ): Boolean {
        // With a known shop, an entity matches on the same shop id. An entity with a blank shop id
        // matches only when its user id equals the current one. With only a user known, blank user
        // ids also match. With neither known, nothing matches.
        if (!currentShopId.isNullOrBlank()) {
            if (entityShopId == currentShopId) {
                return true
            }
            return entityShopId.isNullOrBlank() &&
                !currentUserId.isNullOrBlank() &&
                entityUserId == currentUserId
        }
        if (!currentUserId.isNullOrBlank()) {
            return entityUserId == currentUserId || entityUserId.isNullOrBlank()
        }
        return false
    }

    private fun matchesCurrentShop(entityShopId: String?, currentShopId: String?): Boolean {
        // This is looser than matchesCurrentScope: an entity is rejected only when both shop ids
        // are non-blank and differ.
        if (!currentShopId.isNullOrBlank() && entityShopId != currentShopId && !entityShopId.isNullOrBlank()) {
            return false
        }
        return true
    }

    fun startRealtimeSync(onDataChange: (DataChangeEvent) -> Unit) {
        dataChangeCallback = onDataChange
        realtimeService.connect()
        scope.launch {
            // The callback is read at each event, so after stopRealtimeSync clears it, events are
            // dropped.
            realtimeService.events.collect { event ->
                dataChangeCallback?.invoke(event)
            }
        }
        // A full pull runs once so local data is current alongside incoming events.
        scope.launch {
            pullAllData()
        }
    }

    private suspend fun syncPurchaseBatches(batches: List<PurchaseBatch>): Int = withContext(Dispatchers.IO) {
        // Counts successful pushes; a failure does not stop the remaining batches.
        batches.count { batch -> ApiPurchaseBatchService.pushBatch(batch).isSuccess }
    }

    private suspend fun pullPurchaseBatchesFromCloud(shopId: String?): List<PurchaseBatch> = withContext(Dispatchers.IO) {
        // A failed pull is indistinguishable from an empty result.
        ApiPurchaseBatchService.pullBatches(shopId).getOrDefault(emptyList())
    }

    fun stopRealtimeSync() {
        realtimeService.disconnect()
        dataChangeCallback = null
    }

    fun startAutoSync() {
        if (isAutoSyncEnabled) {
            Log.d(TAG, "自动同步已在运行中")
            return
        }
        isAutoSyncEnabled = true
        autoSyncJob = scope.launch {
            // The flag is checked each cycle. The interval runs after syncNow finishes, so the
            // period is the sync time plus 15 s.
            while (isAutoSyncEnabled) {
                syncNow()
                delay(AUTO_SYNC_INTERVAL_MS)
            }
        }
    }

    fun stopAutoSync() {
        isAutoSyncEnabled = false
        // Cancelling interrupts the pending delay instead of waiting it out.
        autoSyncJob?.cancel()
        autoSyncJob = null
        Log.d(TAG, "★★★ 自动同步服务已停止 ★★★")
    }

    suspend fun syncNow(): SyncResult {
        Log.d(TAG, "★★★ 立即同步: 开始从服务器拉取数据...")
        val startedAt = System.currentTimeMillis()
        // Pending count is read before the pull, which may clear pending states.
        val pendingCount = UnifiedSyncOutbox.pendingForCurrentScopeAsync().size
        val result = pullAllData()
        // Without an application instance, reporting is skipped but the result is still returned.
        val app = MerchantApplication.instance ?: return result
        // Diagnostics reporting must never fail the sync itself.
        runCatching {
            GovernanceApiService.reportSync(app, result, pendingCount, System.currentTimeMillis() - startedAt)
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "同步诊断上报失败，不影响业务同步: ${e.javaClass.simpleName}")
        }
        return result
    }

    fun isRealtimeConnected(): Boolean = realtimeService.isConnected()

    suspend fun updateDeliveryBatchStatus(
        orderId: String,
        batchId: String,
        status: DeliveryStatus,
        confirmNegativeWarehouseStock: Boolean = false
    ): DeliveryStatusUpdateResult = withContext(Dispatchers.IO) {
        // Throws if the order is not stored locally.
        val order = OrderRepository.getAllOrders().first { it.id == orderId }
        val adjustments = buildBatchStockAdjustments(order, batchId, status)
        // The shortage check runs only when delivering without confirmation. Products missing
        // locally are never reported as short.
        if (status == DeliveryStatus.DELIVERED && !confirmNegativeWarehouseStock) {
            val shortages = adjustments.filter { adjustment ->
                val product = ProductRepository.getProductById(adjustment.productId)
                // For example, stock 3 against an adjustment of 5 is a shortage.
                product != null && product.quantity < adjustment.quantity
            }
            if (shortages.isNotEmpty()) {
                return@withContext DeliveryStatusUpdateResult(
                    updatedOrder = order,
                    syncResult = SyncResult(success = false),
                    needsWarehouseConfirm = true,
                    shortageMessage = shortages.joinToString("、") { it.productName }
                )
            }
        }
        val updatedOrder = order.copy(
            deliveryBatches = order.deliveryBatches?.map { batch ->
                if (batch.id == batchId) batch.copy(status = status) else batch
            },
            updatedAt = System.currentTimeMillis()
        )
        adjustments.forEach { adjustment ->
            val delta = if (status == DeliveryStatus.DELIVERED) -adjustment.quantity else adjustment.quantity
            ProductRepository.updateQuantity(adjustment.productId, delta)
        }
        OrderRepository.restorePulledOrder(updatedOrder)
        // Local stock and order changes are already saved, so a failed push leaves them in place.
        val syncResult = syncSingleOrder(updatedOrder)
        DeliveryStatusUpdateResult(
            updatedOrder = updatedOrder,
            syncResult = syncResult,
            needsWarehouseConfirm = false
        )
    }

    suspend fun syncAllData(): SyncResult = withContext(Dispatchers.IO) {
        pullAllData()
    }

    suspend fun pullAllData(): SyncResult = withContext(Dispatchers.IO) {
        try {
            var totalPulled = 0
            val errors = mutableListOf<String>()

            SyncRepository.mergeMissingProgressSnapshotsOrNull()

            val localShopId = AuthRepository.getShopId()
            val localUserId = AuthRepository.getUserId()

            // Each entity section fails independently: its error is recorded and the remaining
            // sections still run.
            val productsResult = ApiProductService.pullProducts()
            if (productsResult.isSuccess) {
                val products = productsResult.getOrDefault(emptyList())
                val localProducts = ProductRepository.getAllProductsOrNull().orEmpty()
                val localMap = localProducts.associateBy { it.id }
                val localNameSet = localProducts.map { it.name }.toSet()
                val pushBackProducts = mutableListOf<Product>()

                for (product in products) {
                    if (!matchesCurrentScope(product.shopId, product.userId, localShopId, localUserId)) {
                        continue
                    }
                    val localProduct = localMap[product.id]
                    if (localProduct == null) {
                        // A cloud product with an unknown id but a local name is not imported.
                        if (product.name !in localNameSet) {
                            ProductRepository.updateProductFromSync(product, product.updatedAt)
                            totalPulled++
                        } else {
                            pushBackProducts.add(product)
                        }
                    } else {
                        // Merge quantity using max strategy
                        val mergedQuantity = maxOf(localProduct.quantity, product.quantity)
                        
                        val mergedProduct = product.copy(
                            quantity = mergedQuantity,
                            imageUri = localProduct.imageUri ?: product.imageUri,
                            imageUrl = localProduct.imageUrl ?: product.imageUrl
                        )

                        // When local stock is higher, queue the merged product for push-back
                        // Empty local products are not queued
                        if (mergedQuantity != product.quantity && localProduct.quantity > 0) {
                            pushBackProducts.add(mergedProduct)
                        }

                        ProductRepository.updateProductFromSync(mergedProduct, product.updatedAt)
                        totalPulled++
                    }
                }
            } else {
                errors.add("产品同步失败: ${productsResult.exceptionOrNull()?.message}")
            }

            val customersResult = ApiCustomerService.pullCustomers()
            val localCustomers = CustomerRepository.getAllCustomersOrNull().orEmpty()
            val localCustomerNameSet = localCustomers.map { it.name }.toSet()
            
            if (customersResult.isSuccess) {
                val customers = customersResult.getOrDefault(emptyList())
                for (customer in customers) {
                    if (!matchesCurrentShop(customer.shopId, localShopId)) {
                        continue
                    }
                    // Customers are matched by name only, so cloud changes to an existing name are
                    // never applied.
                    if (customer.name !in localCustomerNameSet) {
                        CustomerRepository.updateCustomerFromSync(customer, customer.updatedAt)
                        totalPulled++
                    }
                }
            } else {
                errors.add("客户同步失败: ${customersResult.exceptionOrNull()?.message}")
            }

            var ordersPushed = 0
            val ordersResult = ApiOrderService.pullOrders()
            if (ordersResult.isSuccess) {
                val batchResult = ordersResult.getOrDefault(Pair(emptyList(), emptyList<Pair<String, String>>()))
                val orders = batchResult.first
                val ordersToUploadAfterPull = batchResult.second
                
                val localOrders = OrderRepository.getAllOrdersOrNull().orEmpty()
                val localOrdersBeforePull = localOrders.associateBy { it.id }
                for (order in orders) {
                    if (!matchesCurrentShop(order.shopId, localShopId)) {
                        continue
                    }
                    // When ids differ, an order still matches a local one if it has the same
                    // customer name, createdAt and item count.
                    val localOrder = localOrders.find {
                        it.id == order.id ||
                            (it.customerName == order.customerName &&
                             it.createdAt == order.createdAt &&
                             it.items.size == order.items.size)
                    }
                    if (localOrder == null) {
                        OrderRepository.restorePulledOrder(
                            normalizePulledDeliveryBatches(order),
                            removeOrderIds = setOf(order.id)
                        )
                        totalPulled++

                        val isCancelled = order.items.any { it.productName.contains("已取消") } || order.totalAmount <= 0.0
                        if (!isCancelled) {
                            order.items.forEach { item ->
                                if (item.productId != null) {
                                    val product = ProductRepository.getProductById(item.productId)
                                    if (product != null) {
                                        ProductRepository.updateQuantity(item.productId, -item.quantity)
                                    }
                                }
                            }
                        }
                    } else {
                        // A local order matched by content under another id that still has an
                        // upload pending is left alone, so the pending upload can settle its id.
                        if (localOrder.id != order.id &&
                            OrderRepository.hasPendingUploadState(localOrder.id)
                        ) {
                            continue
                        }

                        // Check cancellation using the cloud order, not the local one
                        val isCloudCancelled = order.items.any { it.productName.contains("已取消") } || order.totalAmount <= 0.0
                        if (!isCloudCancelled) {
                            order.items.forEach { item ->
                                if (item.productId != null) {
                                    val product = ProductRepository.getProductById(item.productId)
                                    if (product != null) {
                                        ProductRepository.updateQuantity(item.productId, -item.quantity)
                                    }
                                }
                            }
                        }

                        // If the local order was already complete, its SCHEDULED batches become
                        // DELIVERED. deliveredAt falls back from the batch, to completedAt, to
                        // createdAt.
                        val localWasComplete = localOrder.isCompleted ||
                            localOrder.deliveryStatus == DELIVERY_STATUS_COMPLETED ||
                            localOrder.items.any { it.productName.contains("已取消") }
                        val existingBatches = (localOrder.deliveryBatches ?: emptyList()).map { batch ->
                            if (localWasComplete) {
                                when (batch.status) {
                                    DeliveryStatus.SCHEDULED -> batch.copy(
                                        status = DeliveryStatus.DELIVERED,
                                        deliveredAt = batch.deliveredAt ?: localOrder.completedAt ?: localOrder.createdAt
                                    )
                                    else -> batch
                                }
                            } else {
                                batch
                            }
                        }

                        // Merge rules: the local id is kept and cloud batches win when present.
                        // Completion sticks if either side has it. A cloud UNPAID status yields to
                        // local when local has a positive paid amount. The rebate amount takes the
                        // larger value, and a positive local rate wins. A cloud IMMEDIATE mode is
                        // used only when local has none. Delivery status and schedule prefer local
                        // values.
                        val normalizedOrder = order.copy(
                            id = localOrder.id,
                            deliveryBatches = order.deliveryBatches ?: existingBatches,
                            updatedAt = order.updatedAt,
                            isCompleted = order.isCompleted || localOrder.isCompleted,
                            completedAt = order.completedAt ?: localOrder.completedAt,
                            completionSource = localOrder.completionSource,
                            paymentStatus = order.paymentStatus.takeIf { it != PAYMENT_STATUS_UNPAID || localOrder.paidAmount <= 0.0 }
                                ?: localOrder.paymentStatus,
                            paidAmount = locallyManagedPaidAmount(
                                totalAmount = order.totalAmount,
                                localPaidAmount = localOrder.paidAmount,
                                cloudPaidAmount = order.paidAmount
                            ),
                                rebateAmount = maxOf(localOrder.rebateAmount, order.rebateAmount),
                                rebateRate = if (localOrder.rebateRate > 0) localOrder.rebateRate else order.rebateRate,
                            deliveryMode = normalizeDeliveryMode(order.deliveryMode).takeIf {
                                it == DELIVERY_MODE_IMMEDIATE && localOrder.deliveryMode.isNullOrBlank()
                            } ?: normalizeDeliveryMode(localOrder.deliveryMode ?: order.deliveryMode),
                            deliveryStatus = localOrder.deliveryStatus ?: order.deliveryStatus,
                            scheduledDeliveryAt = localOrder.scheduledDeliveryAt ?: order.scheduledDeliveryAt
                        )
                        OrderRepository.restorePulledOrder(
                            normalizePulledDeliveryBatches(normalizedOrder)
                        )
                    }
                }

                // Blank ids are dropped so they can never count as present in the cloud.
                val cloudOrderIds = orders.mapNotNull { it.id.takeIf { id -> id.isNotEmpty() } }.toSet()
                // This uses the snapshot taken before the pull loop. A local order missing from
                // the cloud is tombstoned unless it is a cancelled dummy, is kept by
                // shouldKeepLocalOnlyOrderAfterPull, or has pending sync or upload state.
                localOrdersBeforePull.values.forEach { localOrder ->
                    val isCancelledDummy = localOrder.totalAmount <= 0.0 ||
                        localOrder.items.any { it.productName.contains("已取消") }
                    if (
                        !isCancelledDummy &&
                        localOrder.id !in cloudOrderIds &&
                        !shouldKeepLocalOnlyOrderAfterPull(
                            localOrder = localOrder,
                            localShopId = localShopId
                        ) &&
                        !SyncRepository.hasPendingSyncEntity(SYNC_ENTITY_ORDER, localOrder.id) &&
                        !OrderRepository.hasPendingUploadState(localOrder.id)
                    ) {
                        // Sync state is cleared first so the tombstoned order is not queued for
                        // push again.
                        SyncRepository.removeSyncStateForEntity(SYNC_ENTITY_ORDER, localOrder.id)
                        OrderRepository.restorePulledOrder(
                            localOrder.copy(isDeleted = true, pendingSync = false)
                        )
                        Log.d(TAG, "订单 ${localOrder.id} 在服务器中已不存在，已从本地标记并彻底删除")
                    }
                }

                // Each pair is (tempId, realId). The local temp order is re-stored under the real
                // id and the temp record is removed. If no local order has the temp id, the pair
                // is skipped and not counted as pushed.
                val uploadSuccessIds = ordersToUploadAfterPull.mapNotNull { pair ->
                    val tempId = pair.first
                    val realId = pair.second
                    OrderRepository.restorePulledOrder(
                        OrderRepository.getAllOrders().find { it.id == tempId }
                            ?.copy(id = realId, updatedAt = System.currentTimeMillis(), pendingSync = false)
                            ?: return@mapNotNull null,
                        removeOrderIds = setOf(tempId)
                    )
                    SyncRepository.removeSyncStateForEntity(SYNC_ENTITY_ORDER, tempId)
                    Log.d(TAG, "pull后重新上传离线订单 $tempId 成功, 新ID=$realId")
                    tempId
                }
                ordersPushed = uploadSuccessIds.size
            } else {
                errors.add("订单同步失败: ${ordersResult.exceptionOrNull()?.message}")
            }

            // Batch pull failures yield zero changes and are not added to errors.
            val pullBatchChanges = pullPurchaseBatchesFromCloudOnIo(localShopId)
            if (pullBatchChanges > 0) {
                Log.d(TAG, "pull批次变更: $pullBatchChanges 项")
            }

            if (errors.isEmpty()) {
                SyncResult(success = true, pulledCount = totalPulled, pushedCount = ordersPushed)
            } else {
                SyncResult(success = false, errors = errors, pulledCount = totalPulled, pushedCount = ordersPushed)
            }
        } catch (e: Exception) {
            // Any exception discards the counts already gathered.
            SyncResult(success = false, errors = listOf("拉取数据错误: ${e.message}"))
        }
    }

    suspend fun pullOrdersOnly(): SyncResult = withContext(Dispatchers.IO) {
        val localShopId = AuthRepository.getShopId()
        val ordersResult = ApiOrderService.pullOrders()
        if (ordersResult.isFailure) {
            return@withContext SyncResult(
                success = false,
                errors = listOf("订单同步失败: ${ordersResult.exceptionOrNull()?.message}")
            )
        }
        var pulled = 0
        // Unlike pullAllData, cloud orders overwrite local ones with no merge, stock change or
        // deletion.
        val orders = ordersResult.getOrDefault(Pair(emptyList(), emptyList<Pair<String, String>>())).first
        for (order in orders) {
            if (!matchesCurrentShop(order.shopId, localShopId)) {
                continue
            }
            OrderRepository.restorePulledOrder(normalizePulledDeliveryBatches(order))
            pulled++
        }
        SyncResult(success = true, pulledCount = pulled)
    }

    suspend fun syncSingleProduct(product: Product): SyncResult = withContext(Dispatchers.IO) {
        val prepared = ensureProductImageUploaded(product)
        val result = ApiProductService.pushProduct(prepared)
        if (result.isSuccess) {
            SyncResult(success = true, pushedCount = 1)
        } else {
            SyncResult(success = false, errors = listOf("产品同步失败: ${result.exceptionOrNull()?.message}"))
        }
    }

    suspend fun syncSingleCustomer(customer: Customer): SyncResult = withContext(Dispatchers.IO) {
        val result = ApiCustomerService.pushCustomer(customer)
        if (result.isSuccess) {
            SyncResult(success = true, pushedCount = 1)
        } else {
            SyncResult(success = false, errors = listOf("客户同步失败: ${result.exceptionOrNull()?.message}"))
        }
    }

    suspend fun syncSingleOrder(
        order: Order,
        useOrderDataDirectly: Boolean = false,
        skipMediaUpload: Boolean = false
    ): SyncResult = withContext(Dispatchers.IO) {
        val result = ApiOrderService.pushOrder(order, useOrderDataDirectly, skipMediaUpload)
        if (result.isSuccess) {
            SyncResult(success = true, pushedCount = 1)
        } else {
            SyncResult(success = false, errors = listOf("订单同步失败: ${result.exceptionOrNull()?.message}"))
        }
    }

    // Uploads a local (non-http) product image and stores the remote reference on the product.
    private suspend fun ensureProductImageUploaded(product: Product): Product {
        // imageUri is preferred over imageUrl. The literal string "null" is treated as absent, and
        // the "http" prefix also covers https.
        val localUri = when {
            !product.imageUri.isNullOrBlank() && product.imageUri != "null" &&
                !product.imageUri.startsWith("http") -> product.imageUri
            !product.imageUrl.isNullOrBlank() && product.imageUrl != "null" &&
                !product.imageUrl.startsWith("http") -> product.imageUrl
            else -> null
        }
        if (localUri == null) {
            Log.d(TAG, "产品${product.name}: 无需上传图片 (imageUrl=${product.imageUrl})")
            return product
        }
        Log.d(TAG, "产品${product.name}: 开始上传图片 localUri=$localUri")
        val uploadedUrl = ApiStorageService.uploadProductImage(localUri, product.id)
        // On upload failure the product is returned unchanged, still holding its local reference.
        if (uploadedUrl == null) {
            Log.e(TAG, "产品${product.name}: 上传失败")
            return product
        }
        Log.d(TAG, "产品${product.name}: 上传成功 url=$uploadedUrl")
        val updatedProduct = product.copy(
            imageUri = normalizeRemoteImageReference(uploadedUrl) ?: uploadedUrl,
            imageUrl = normalizeRemoteImageReference(uploadedUrl) ?: uploadedUrl
        )
        // The original updatedAt is kept so the stored timestamp does not move ahead of the cloud
        // copy.
        ProductRepository.updateProductFromSync(updatedProduct, product.updatedAt)
        return updatedProduct
    }

}

private data class BatchStockAdjustment(
    val productId: String,
    val productName: String,
    val quantity: Int
)

private fun shouldKeepLocalOnlyOrderAfterPull(
    localOrder: Order,
    localShopId: String?
): Boolean {
    /**
     * An order is kept when it belongs to the current shop, is completed, or has a pending upload.
     */
    return (
        !localOrder.shopId.isNullOrBlank() &&
            !localShopId.isNullOrBlank() &&
            localOrder.shopId == localShopId
    ) ||
        localOrder.isCompleted ||
        localOrder.deliveryStatus == DELIVERY_STATUS_COMPLETED ||
        OrderRepository.hasPendingUploadState(localOrder.id)
}

private fun buildBatchStockAdjustments(
    order: Order,
    targetBatchId: String,
    targetStatus: DeliveryStatus
): List<BatchStockAdjustment> {
    val deliveryBatches = order.deliveryBatches.orEmpty()
    val touchedBatchIds = linkedSetOf<String>()
    // For immediate delivery, only the target batch moves stock. Otherwise every batch whose
    // status would flip is included. Moving to DELIVERED covers all undelivered batches; moving to
    // SCHEDULED or CANCELLED covers all delivered ones.
    if (order.isImmediateDelivery() && deliveryBatches.any { it.id == targetBatchId }) {
        touchedBatchIds += targetBatchId
    } else {
        touchedBatchIds += deliveryBatches
            .filter { batch ->
                when (targetStatus) {
                    DeliveryStatus.DELIVERED -> batch.status != DeliveryStatus.DELIVERED
                    DeliveryStatus.SCHEDULED,
                    DeliveryStatus.CANCELLED -> batch.status == DeliveryStatus.DELIVERED
                }
            }
            .map { it.id }
    }

    if (touchedBatchIds.isEmpty()) {
        return emptyList()
    }

    val picks = deliveryBatches
        .filter { it.id in touchedBatchIds }
        .flatMap { it.parsePickItems() }

    // Lines are grouped by productId, or by name plus specification when no id is present. When no
    // line in a group has an id, the adjustment's productId is an empty string.
    return picks
        .groupBy { raw ->
            raw.productId?.takeIf { it.isNotBlank() }
                ?: ProductMatchKey(raw.productName, raw.specification).stableKey()
        }
        .mapNotNull { (_, lines) ->
            val quantity = lines.sumOf { it.quantity }.takeIf { it > 0 } ?: return@mapNotNull null
            BatchStockAdjustment(
                productId = lines.firstNotNullOfOrNull { it.productId }.orEmpty(),
                productName = lines.first().productName,
                quantity = quantity
            )
        }
}
