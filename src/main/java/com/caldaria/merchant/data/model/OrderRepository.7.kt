package com.caldaria.merchant.data.model

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.data.repository.CustomerRepository
import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * Process-wide singleton holding every order in memory; nothing in this object persists or locks
 * the list.
 */
object OrderRepository {
    sealed class OrderUpdateResult {
        data class UpdatedOrder(val order: Order, val snapshot: OrderSnapshot) : OrderUpdateResult()
        data object Unauthorized : OrderUpdateResult()
        data object NotFound : OrderUpdateResult()
    }

    sealed class PaymentBackfillResult {
        data class Updated(
            val orderId: String,
            val fromStatus: PaymentStatus,
            val toStatus: PaymentStatus,
        ) : PaymentBackfillResult()

        data class Skipped(val orderId: String, val reason: String) : PaymentBackfillResult()
    }
    
    /**
     * Each getter returns a copy (toList) or a new filtered list, so callers never hold a live
     * view of this list.
     */
    private val _orders = mutableListOf<Order>()
    
    /**
     * Does not check for an existing id. A duplicate id would mean updateOrder replaces only the
     * first match, while deleteOrder removes all of them.
     */
    fun addOrder(order: Order) {
        _orders.add(order)
    }
    
    fun getAllOrders(): List<Order> {
        return _orders.toList()
    }
    
    fun getOrdersByStatus(status: OrderStatus): List<Order> {
        return _orders.filter { it.status == status }
    }
    
    fun getOrdersByPaymentStatus(paymentStatus: PaymentStatus): List<Order> {
        return _orders.filter { it.paymentStatus == paymentStatus }
    }
    
    fun getNonlegacyOrders(): List<Order> {
        return _orders.filter { !it.legacyEmptyDocument }
    }

    fun getActiveOrders(): List<Order> {
        return _orders.filter { !it.isDeleted }
    }
    
    fun getVisibleOrders(): List<Order> {
        return _orders.filter { !it.isDeleted && !it.legacyEmptyDocument }
    }
    
    /**
     * Returns the first match if two orders share a number.
     */
    fun getOrderByNumber(orderNumber: String): Order? {
        return _orders.find { it.orderNumber == orderNumber }
    }
    
    /**
     * Silently does nothing when the id is unknown; it never inserts.
     */
    fun updateOrder(order: Order) {
        val index = _orders.indexOfFirst { it.id == order.id }
        if (index != -1) {
            _orders[index] = order
        }
    }
    
    /**
     * No snapshot, payment normalization or cancelled/deleted check here, unlike recordPayment. A
     * missing id is ignored.
     */
    fun updateOrderStatus(orderId: String, newStatus: OrderStatus) {
        val order = _orders.find { it.id == orderId }
        if (order != null) {
            val updatedOrder = order.copy(status = newStatus)
            updateOrder(updatedOrder)
        }
    }
    
    fun updatePaymentStatus(orderId: String, newPaymentStatus: PaymentStatus) {
        val order = _orders.find { it.id == orderId }
        if (order != null) {
            val updatedOrder = order.copy(paymentStatus = newPaymentStatus)
            updateOrder(updatedOrder)
        }
    }
    
    /**
     * Returns null when the order is missing, deleted, a legacy empty document or cancelled.
     * Otherwise it returns the decision from applyPayment, accepted or not.
     */
    fun recordPayment(
        orderId: String, 
        amount: Double, 
        paymentMethod: PaymentMethod,
        recordHistory: Boolean = true,
        apiType: com.caldaria.merchant.data.model.pickup.PickupRecordType = com.caldaria.merchant.data.model.pickup.PickupRecordType.DEPOSIT,
        proofUrl: String? = null,
        note: String = "",
        operatorId: String,
        operatorName: String
    ): PaymentAuditDecision? {
        val order = _orders.find { it.id == orderId } ?: return null
        if (order.isDeleted || order.legacyEmptyDocument || order.status == OrderStatus.CANCELLED) {
            return null
        }
        // Taken before normalization and before the payment is applied, so the frozen state is the
        // order exactly as stored. It is only appended once the payment is accepted.
        val snapshot = OrderAuditTrail.snapshot(
            order = order,
            reason = "record_payment_before",
            operatorName = operatorName
        )
        // Payments are normalized first so applyPayment sees records and a status consistent with
        // each other.
        val normalizedOrder = withNormalizedPayments(order)
        val decision = OrderAuditTrail.applyPayment(
            order = normalizedOrder,
            type = apiType,
            amount = amount,
            paymentMethod = paymentMethod,
            proofUrl = proofUrl,
            note = note,
            operatorId = operatorId,
            operatorName = operatorName
        )
        // Only an accepted decision changes the store. Any other decision is returned and the
        // stored order is left untouched.
        if (decision is PaymentAuditDecision.Accepted) {
            val updatedOrder = if (recordHistory) {
                decision.updatedOrder
            } else {
                // Keeps the totals and status applyPayment produced, but removes the record it
                // added. This relies on the new record being last in paymentRecords. The method is
                // set explicitly because no record now carries it.
                decision.updatedOrder.copy(
                    paymentMethod = paymentMethod,
                    paymentRecords = decision.updatedOrder.paymentRecords.dropLast(1)
                )
            }
            // The "before" snapshot is stored on the updated order under the "after" reason, so
            // history shows the pre-payment state next to the change that followed.
            updateOrder(
                updatedOrder.appendSnapshot(
                    snapshot,
                    reason = "record_payment_after",
                    operatorId = operatorId,
                    operatorName = operatorName
                )
            )
        }
        return decision
    }

    /**
     * The status comes from the order as passed in, not from the normalized copy, and it wins
     * whenever the two differ.
     */
    private fun withNormalizedPayments(order: Order): Order {
        val base = OrderAuditTrail.normalizeOrderPayments(order)
        val status = order.calculatePaymentStatus()
        return if (status != base.paymentStatus) {
            base.copy(paymentStatus = status)
        } else {
            base
        }
    }
    
    fun deleteOrder(orderId: String) {
        _orders.removeAll { it.id == orderId }
    }

    
    /**
     * A blank query returns every order in insertion order, unsorted. Matches are sorted newest
     * first.
     */
    fun searchOrdersByCustomer(query: String): List<Order> {
        if (query.isBlank()) return getAllOrders()
        
        return _orders.filter { order ->
            order.customerName.contains(query, ignoreCase = true) ||
            order.orderNumber.contains(query, ignoreCase = true)
        }.sortedByDescending { order -> order.createdAt }
    }
    
    /**
     * Null returns everything unsorted. An empty string still matches every address, because
     * contains("") is true, but the result is sorted newest first.
     */
    fun getOrdersByRegion(region: String?): List<Order> {
        if (region == null) return getAllOrders()
        
        return _orders.filter { order ->
            order.address.contains(region, ignoreCase = true)
        }.sortedByDescending { order -> order.createdAt }
    }
    
    /**
     * 根据客户ID获取订单
     * @param customerId 客户ID
     * @return 关联该客户ID的订单列表
     */
    fun getOrdersByCustomerId(customerId: String): List<Order> {
        // Deleted and legacy orders are included, since the search runs over getAllOrders.
        println("OrderRepository: 尝试获取客户ID为 $customerId 的订单")
        
        // 获取所有订单
        val allOrders = getAllOrders()
        
        // 首先匹配customerId字段
        val matchedOrders = allOrders.filter { it.customerId == customerId }
        
        // 如果匹配到订单，排序后返回
        if (matchedOrders.isNotEmpty()) {
            println("OrderRepository: 找到 ${matchedOrders.size} 个匹配客户ID的订单")
            return matchedOrders.sortedByDescending { order -> order.createdAt }
        }
        
        // 如果没有匹配到订单，尝试通过客户名称查找
        val customer = CustomerRepository.getCustomerById(customerId)
        // The name fallback runs only when no order carries this customerId. It is an exact,
        // case-sensitive match against the customer's current name.
        if (customer != null) {
            println("OrderRepository: 未找到客户ID的订单，尝试使用客户名称 ${customer.name} 匹配")
            
            // 使用客户名称查找订单
            val nameFilteredOrders = allOrders.filter { it.customerName == customer.name }
            
            // If the customer exists but no name matches, this is an empty list.
            return nameFilteredOrders.sortedByDescending { order -> order.createdAt }
        }
        
        println("OrderRepository: 无法找到ID为 $customerId 的客户")
        // Always empty here, because non-empty matches returned above.
        return matchedOrders
    }
    
    /**
     * 将订单列表导出为JSON字符串
     */
    fun exportOrdersToJson(orders: List<Order> = getAllOrders()): String {
        val jsonArray = org.json.JSONArray()
        
        orders.forEach { order ->
            val orderObject = org.json.JSONObject().apply {
                put("id", order.id)
                put("orderNumber", order.orderNumber)
                put("customerId", order.customerId)
                put("customerName", order.customerName)
                put("customerPhone", order.customerPhone)
                put("storeName", order.storeName)
                put("address", order.address)
                put("totalAmount", order.totalAmount)
                put("payStatus", order.payStatus)
                put("paymentStatus", order.paymentStatus.name)
                put("paymentMethod", order.paymentMethod.name)
                put("status", order.status.name)
                put("createdAt", order.createdAt)
                // An absent updatedAt is left out as a key, whereas the nullable fields below are
                // written as explicit JSON null. Readers must handle both forms.
                order.updatedAt?.let { put("updatedAt", it) }
                // A null paidAmount is written as 0.0 and null remarks as "", so an import cannot
                // tell them apart from real zero or empty values.
                put("paidAmount", order.paidAmount ?: 0.0)
                put("remarks", order.remarks ?: "")
                put("sourceSystem", order.sourceSystem ?: org.json.JSONObject.NULL)
                put("externalOrderNumber", order.externalOrderNumber ?: org.json.JSONObject.NULL)
                put("importBatchId", order.importBatchId ?: org.json.JSONObject.NULL)
                put("financialVerificationStatus", order.financialVerificationStatus ?: org.json.JSONObject.NULL)
                put("affectsInventory", order.affectsInventory)
                put("legacyEmptyDocument", order.legacyEmptyDocument)
                put("isDeleted", order.isDeleted)
                // Null or blank shop and user ids are left out entirely rather than written as
                // null or "".
                if (!order.shopId.isNullOrBlank()) put("shopId", order.shopId)
                if (!order.userId.isNullOrBlank()) put("userId", order.userId)
                
                // 订单项
                val itemsArray = org.json.JSONArray()
                order.items.forEach { item ->
                    val itemObject = org.json.JSONObject().apply {
                        put("id", item.id)
                        put("productId", item.productId)
                        put("productName", item.productName)
                        put("price", item.price)
                        put("quantity", item.quantity)
                        put("unit", item.unit)
                        put("subTotal", item.subTotal)
                        put("isTemporaryNonStock", item.isTemporaryNonStock)
                        put("specification", item.specification ?: org.json.JSONObject.NULL)
                        put("manufacturer", item.manufacturer ?: org.json.JSONObject.NULL)
                        put("applicationScope", item.applicationScope ?: org.json.JSONObject.NULL)
                        put("sourceRowNumber", item.sourceRowNumber ?: org.json.JSONObject.NULL)
                    }
                    itemsArray.put(itemObject)
                }
                put("items", itemsArray)
                
                // 发货批次
                val batchesArray = org.json.JSONArray()
                order.deliveryBatches.forEach { batch ->
                    val batchObject = org.json.JSONObject().apply {
                        put("id", batch.id)
                        put("batchNumber", batch.batchNumber)
                        put("orderId", batch.orderId)
                        put("deliveryStatus", batch.deliveryStatus.name)
                        put("deliveryPerson", batch.deliveryPerson)
                        // JSONObject.put with a null value removes the key, so unset delivery
                        // times are absent rather than null.
                        put("deliveryTime", batch.deliveryTime?.toEpochMilli())
                        put("actualDeliveryTime", batch.actualDeliveryTime?.toEpochMilli())
                        put("remarks", batch.remarks)
                        put("deliveryRemarks", batch.deliveryRemarks)
                        put("taskId", batch.taskId ?: org.json.JSONObject.NULL)
                        put("signatureImageUrl", batch.signatureImageUrl)
                        put("signatureSignedAt", batch.signatureSignedAt)
                        put("signatureSignerName", batch.signatureSignerName)
                        put("signaturePhoneSuffix", batch.signaturePhoneSuffix)
                        put("signatureSource", batch.signatureSource)
                        put("warehouseId", batch.warehouseId ?: org.json.JSONObject.NULL)
                        put("warehouseName", batch.warehouseName ?: org.json.JSONObject.NULL)
                        put("assignedDriver", batch.assignedDriver)
                        put("vehicleNumber", batch.vehicleNumber)
                        put("creationTime", batch.creationTime.toEpochMilli())
                        put("destinationAddress", batch.destinationAddress)
                        put("customerName", batch.customerName)
                        put("customerPhone", batch.customerPhone)
                        
                        // 批次商品项
                        val batchItemsArray = org.json.JSONArray()
                        batch.items.forEach { item ->
                            val batchItemObject = org.json.JSONObject().apply {
                                put("id", item.id)
                                put("productId", item.productId)
                                put("productName", item.productName)
                                put("price", item.price)
                                put("quantity", item.quantity)
                                put("unit", item.unit)
                                put("subTotal", item.subTotal)
                                put("isTemporaryNonStock", item.isTemporaryNonStock)
                                put("specification", item.specification ?: org.json.JSONObject.NULL)
                                put("manufacturer", item.manufacturer ?: org.json.JSONObject.NULL)
                                put("applicationScope", item.applicationScope ?: org.json.JSONObject.NULL)
                                put("sourceRowNumber", item.sourceRowNumber ?: org.json.JSONObject.NULL)
                            }
                            batchItemsArray.put(batchItemObject)
                        }
                        put("items", batchItemsArray)
                        
                        // 配送凭证
                        val proofsArray = org.json.JSONArray()
                        batch.deliveryProofs.forEach { proof ->
                            val proofObject = org.json.JSONObject().apply {
                                put("id", proof.id)
                                put("batchId", proof.batchId)
                                put("photoUrl", proof.photoUrl)
                                put("uploadTime", proof.uploadTime)
                                put("location", proof.location)
                                put("note", proof.note)
                                put("type", proof.type ?: org.json.JSONObject.NULL)
                            }
                            proofsArray.put(proofObject)
                        }
                        put("deliveryProofs", proofsArray)
                    }
                    batchesArray.put(batchObject)
                }
                put("deliveryBatches", batchesArray)
                
                // 纸质凭证
                val receiptsArray = org.json.JSONArray()
                order.paperReceipts.forEach { receipt ->
                    val receiptObject = org.json.JSONObject().apply {
                        put("id", receipt.id)
                        put("photoUri", receipt.photoUri)
                        put("uploadDate", receipt.uploadDate)
                        put("description", receipt.description)
                        put("orderId", receipt.orderId)
                    }
                    receiptsArray.put(receiptObject)
                }
                put("paperReceipts", receiptsArray)

                val returnsArray = org.json.JSONArray()
                order.returnRecords.forEach { record ->
                    val recordObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("createdAt", record.createdAt)
                        put("remark", record.remark)
                        put("items", org.json.JSONArray().apply {
                            record.items.forEach { item ->
                                put(org.json.JSONObject().apply {
                                    put("orderItemId", item.orderItemId)
                                    put("productName", item.productName)
                                    put("quantity", item.quantity)
                                    put("unit", item.unit)
                                })
                            }
                        })
                        put("proofs", org.json.JSONArray().apply {
                            record.proofs.forEach { proof ->
                                put(org.json.JSONObject().apply {
                                    put("id", proof.id)
                                    put("photoUrl", proof.photoUrl)
                                    put("uploadTime", proof.uploadTime)
                                    put("note", proof.note)
                                })
                            }
                        })
                    }
                    returnsArray.put(recordObject)
                }
                put("returnRecords", returnsArray)

                val restocksArray = org.json.JSONArray()
                order.restockRecords.forEach { record ->
                    val restockObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("createdAt", record.createdAt)
                        put("items", org.json.JSONArray().apply {
                            record.items.forEach { item ->
                                put(org.json.JSONObject().apply {
                                    put("orderItemId", item.orderItemId)
                                    put("productName", item.productName)
                                    put("quantity", item.quantity)
                                    put("unit", item.unit)
                                    put("price", item.price)
                                })
                            }
                        })
                    }
                    restocksArray.put(restockObject)
                }
                put("restockRecords", restocksArray)

                val paymentsArray = org.json.JSONArray()
                // This is Order's own no-argument normalization, not the private helper above. The
                // exported records are normalized, but the stored order is not changed.
                order.withNormalizedPayments().paymentRecords.forEach { record ->
                    val paymentObject = org.json.JSONObject().apply {
                        put("id", record.id)
                        put("orderId", record.orderId)
                        put("type", record.type.name)
                        put("amount", record.amount)
                        put("paymentMethod", record.paymentMethod.name)
                        put("occurredAt", record.occurredAt)
                        put("note", record.note)
                        put("proofUrl", record.proofUrl ?: org.json.JSONObject.NULL)
                        put("operatorId", record.operatorId)
                        put("operatorName", record.operatorName)
                        put("createdAt", record.createdAt)
                        put("updatedAt", record.updatedAt)
                        put("isDeleted", record.isDeleted)
                    }
                    paymentsArray.put(paymentObject)
                }
                put("paymentRecords", paymentsArray)

                val snapshotsArray = org.json.JSONArray()
                // Snapshots are written oldest first regardless of stored order. Sorting yields a
                // new list, so the stored order is unchanged.
                order.snapshots.sortedBy { it.createdAt }.forEach { snapshot ->
                    val snapshotObject = org.json.JSONObject().apply {
                        put("id", snapshot.id)
                        put("version", snapshot.version)
                        put("createdAt", snapshot.createdAt)
                        put("reason", snapshot.reason)
                        put("operatorName", snapshot.operatorName)
                        put("frozenOrderJson", snapshot.frozenOrderJson)
                        put("checksum", snapshot.checksum)
                    }
                    snapshotsArray.put(snapshotObject)
                }
                put("snapshots", snapshotsArray)
                put("operationLogs", order.operationLogs.toOrderOperationLogJsonArray())
            }
            jsonArray.put(orderObject)
        }
        
        // An indent of 2 makes every nested object multi-line, which grows the file noticeably for
        // large exports.
        return jsonArray.toString(2) // 使用缩进美化输出
    }
    
    /**
     * 将订单导出到文件
     */
    fun exportOrdersToFile(context: Context, uri: Uri): Boolean {
        return try {
            // The whole JSON string is built before the stream opens, so a serialization failure
            // never opens or truncates the target.
            val jsonString = exportOrdersToJson()
            
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { writer ->
                    writer.write(jsonString)
                }
            }
            Toast.makeText(context, "订单数据导出成功", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }

}
