package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.toOrderOperationLogJsonArray
import com.caldaria.merchant.data.model.toOrderSnapshotJsonArray
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.data.repository.DeliveryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Converts purchase batches, orders and stock records into JSON, and holds the entry point
// for atomic stock adjustment.
object ApiSyncService {

    /**
     * Batches keep the order of the input list, and an empty list gives [].
     */
    private fun toPurchaseBatchJsonArray(purchaseBatches: List<PurchaseBatch>): JSONArray {
        return JSONArray().apply {
            purchaseBatches.forEach { put(toPurchaseBatchJson(it)) }
        }
    }

    private fun toPurchaseBatchJson(purchaseBatch: PurchaseBatch): JSONObject {
        return JSONObject().apply {
            put("id", purchaseBatch.id)
            put("batchNumber", purchaseBatch.batchNumber)
            put("productId", purchaseBatch.productId)
            put("productName", purchaseBatch.productName)
            // Nullable fields are left out entirely when null, so the receiver sees a missing key
            // rather than a JSON null.
            purchaseBatch.productCode?.let { put("productCode", it) }
            put("quantity", purchaseBatch.quantity)
            put("unitCost", purchaseBatch.unitCost)
            put("totalCost", purchaseBatch.totalCost)
            put("remainingQuantity", purchaseBatch.remainingQuantity)
            put("unit", purchaseBatch.unit)
            purchaseBatch.supplierName?.let { put("supplierName", it) }
            purchaseBatch.supplierPhone?.let { put("supplierPhone", it) }
            purchaseBatch.externalOrderNumber?.let { put("externalOrderNumber", it) }
            purchaseBatch.manufacturer?.let { put("manufacturer", it) }
            purchaseBatch.productionLicenseNumber?.let { put("productionLicenseNumber", it) }
            purchaseBatch.specification?.let { put("specification", it) }
            purchaseBatch.productionDateOrLot?.let { put("productionDateOrLot", it) }
            purchaseBatch.sourceSystem?.let { put("sourceSystem", it) }
            purchaseBatch.importBatchId?.let { put("importBatchId", it) }
            put("affectsInventory", purchaseBatch.affectsInventory)
            put("purchaseDate", purchaseBatch.purchaseDate)
            purchaseBatch.expiryDate?.let { put("expiryDate", it) }
            // voucherImages is always present; an empty list is sent as [].
            put("voucherImages", JSONArray(purchaseBatch.voucherImages))
            put("operatedBy", purchaseBatch.operatedBy)
            purchaseBatch.note?.let { put("note", it) }
            purchaseBatch.shopId?.let { put("shopId", it) }
            purchaseBatch.warehouseId?.let { put("warehouseId", it) }
            purchaseBatch.warehouseName?.let { put("warehouseName", it) }
            put("createdAt", purchaseBatch.createdAt)
            put("updatedAt", purchaseBatch.updatedAt)
            put("isDeleted", purchaseBatch.isDeleted)
            purchaseBatch.deletedAt?.let { put("deletedAt", it) }
            purchaseBatch.deletedBy?.let { put("deletedBy", it) }
            purchaseBatch.deleteReason?.let { put("deleteReason", it) }
        }
    }

    /**
     * Orders keep the order of the input list, and an empty list gives [].
     */
    private fun toOrderJsonArray(orders: List<Order>): JSONArray {
        return JSONArray().apply {
            orders.forEach { put(toOrderJson(it)) }
        }
    }

    /**
     * Records keep the order of the input list, and an empty list gives [].
     */
    private fun toStockRecordJsonArray(records: List<StockRecord>): JSONArray {
        return JSONArray().apply {
            records.forEach { put(toStockRecordJson(it)) }
        }
    }

    /**
     * Builds the flat order fields plus a details string that holds the delivery, receipt, return,
     * restock, payment, snapshot and log arrays.
     */
    private fun toOrderJson(order: Order): JSONObject {
        return JSONObject().apply {
            put("id", order.id)
            put("orderNumber", order.orderNumber)
            order.customerId?.let { put("customerId", it) }
            put("customerName", order.customerName)
            order.customerPhone?.let { put("customerPhone", it) }
            order.storeName?.let { put("storeName", it) }
            order.address?.let { put("address", it) }
            put("totalAmount", order.totalAmount)
            // orderDate is derived from createdAt as an ISO-8601 UTC string ending in "Z", while
            // updatedAt is sent as raw epoch milliseconds.
            put("orderDate", java.time.Instant.ofEpochMilli(order.createdAt).toString())
            // status, paymentStatus and paymentMethod are sent by enum name, so renaming a
            // constant changes what is sent.
            put("status", order.status.name)
            put("paymentStatus", order.paymentStatus.name)
            put("paymentMethod", order.paymentMethod.name)
            put("payStatus", order.payStatus)
            order.paidAmount?.let { put("paidAmount", it) }
            put("notes", order.remarks)
            put("items", toOrderItemJsonArray(order.items))
            order.sourceSystem?.let { put("sourceSystem", it) }
            order.externalOrderNumber?.let { put("externalOrderNumber", it) }
            order.importBatchId?.let { put("importBatchId", it) }
            order.financialVerificationStatus?.let { put("financialVerificationStatus", it) }
            put("affectsInventory", order.affectsInventory)
            put("legacyEmptyDocument", order.legacyEmptyDocument)
            order.shopId?.let { put("shopId", it) }
            // When updatedAt is null, the current clock time is sent, so serializing the same
            // order twice can give two different values.
            put("updatedAt", order.updatedAt ?: System.currentTimeMillis())
            put("isDeleted", order.isDeleted)
            // details is serialized with toString(), so it travels as a JSON string inside the
            // order rather than as a nested object, and the receiver has to parse it a second
            // time.
            put("details", JSONObject().apply {
                put("deliveryBatches", toDeliveryBatchJsonArray(order.deliveryBatches))
                /**
                 * 同时上传已删除的 batchId，确保后端能同步「删除」操作；
                 * 读取失败时按空集合处理
                 */
                val unsyncedDeletedIds = runCatching {
                    DeliveryRepository.deletedBatchIdsForOrder(order.id)
                }.getOrDefault(emptySet())
                // The deleted ids are sent next to the live deliveryBatches so that a batch
                // removed locally is also removed on the server; a failed lookup only sends an
                // empty array.
                put("deletedDeliveryBatchIds", JSONArray(unsyncedDeletedIds.toList()))
                // These debug lines run on every order serialization and log each proof's
                // photoUrl, cut to its first 80 characters.
                android.util.Log.d("ApiSyncService", "★★★ 订单 ${order.orderNumber} 的批次数: ${order.deliveryBatches.size}, 凭证总数: ${order.deliveryBatches.sumOf { it.deliveryProofs.size }}")
                order.deliveryBatches.forEachIndexed { bi, b ->
                    android.util.Log.d("ApiSyncService", "★★★ 批次[$bi] id=${b.id}, remarks='${b.remarks}', deliveryRemarks='${b.deliveryRemarks}', proofs=${b.deliveryProofs.size}")
                    b.deliveryProofs.forEach { p ->
                        android.util.Log.d("ApiSyncService", "★★★   凭证: id=${p.id}, photoUrl=${p.photoUrl.take(80)}")
                    }
                }
                put("paperReceipts", toPaperReceiptJsonArray(order.paperReceipts))
                put("returnRecords", toReturnRecordJsonArray(order.returnRecords))
                put("restockRecords", toRestockRecordJsonArray(order.restockRecords))
                // Only paymentRecords comes from the normalized copy; every other field in this
                // payload is read from the order as passed in.
                put("paymentRecords", toPaymentRecordJsonArray(order.withNormalizedPayments().paymentRecords))
                put("snapshots", toOrderSnapshotJsonArray(order.snapshots))
                put("operationLogs", toOrderOperationLogJsonArray(order.operationLogs))
            }.toString())
        }
    }

    private fun toStockRecordJson(record: StockRecord): JSONObject {
        return JSONObject().apply {
            put("id", record.id)
            put("productId", record.productId)
            put("productName", record.productName)
            record.productCode?.let { put("productCode", it) }
            put("operationType", record.operationType.name)
            put("quantity", record.quantity)
            put("beforeQuantity", record.beforeQuantity)
            put("afterQuantity", record.afterQuantity)
            put("unit", record.unit)
            record.unitPrice?.let { put("unitPrice", it) }
            record.totalAmount?.let { put("totalAmount", it) }
            put("operatedBy", record.operatedBy)
            record.reason?.let { put("reason", it) }
            record.batchNumber?.let { put("batchNumber", it) }
            put("voucherImages", JSONArray(record.voucherImages))
            record.supplierName?.let { put("supplierName", it) }
            // timestamp is an Instant here and is sent as epoch milliseconds.
            put("timestamp", record.timestamp.toEpochMilli())
            record.note?.let { put("note", it) }
            record.shopId?.let { put("shopId", it) }
            record.relatedOrderId?.let { put("relatedOrderId", it) }
            record.relatedOrderNumber?.let { put("relatedOrderNumber", it) }
            record.relatedBatchId?.let { put("relatedBatchId", it) }
            record.relatedBatchNumber?.let { put("relatedBatchNumber", it) }
            record.warehouseId?.let { put("warehouseId", it) }
            record.warehouseName?.let { put("warehouseName", it) }
            record.warehouseBeforeQuantity?.let { put("warehouseBeforeQuantity", it) }
            record.warehouseAfterQuantity?.let { put("warehouseAfterQuantity", it) }
            record.transferId?.let { put("transferId", it) }
            // items is always written, even when empty; each item leaves out productCode and
            // unitPrice when they are null.
            put("items", JSONArray().apply {
                record.items.forEach { item ->
                    put(JSONObject().apply {
                        put("productId", item.productId)
                        put("productName", item.productName)
                        item.productCode?.let { put("productCode", it) }
                        put("quantity", item.quantity)
                        put("unit", item.unit)
                        item.unitPrice?.let { put("unitPrice", it) }
                    })
                }
            })
        }
    }

    /**
     * 原子调整库存接口，在 IO 线程执行。
     */
    suspend fun adjustStockAtomically(
        operationId: String,
        productId: String,
        operationType: StockOperationType,
        quantity: Int? = null,
        targetQuantity: Int? = null,
        expectedStock: Int,
        warehouseId: String? = null,
        expectedWarehouseStock: Int? = null,
        confirmNegativeWarehouseStock: Boolean = false,
        adjustOrderStock: Boolean = true,
        operatedBy: String,
        reason: String,
        note: String? = null,
        unitPrice: Double? = null,
        totalAmount: Double? = null,
        batchNumber: String? = null,
        purchaseBatchId: String? = null,
        purchaseDate: Long? = null,
        expiryDate: Long? = null,
        voucherImages: List<String> = emptyList(),
        supplierName: String? = null,
        supplierPhone: String? = null,
        productionDateOrLot: String? = null,
        relatedOrderId: String? = null,
        relatedOrderNumber: String? = null,
        relatedBatchId: String? = null,
        relatedBatchNumber: String? = null
    ): AtomicStockAdjustmentResult = withContext(Dispatchers.IO) {
        // quantity and targetQuantity are each written only when non-null, while expectedStock is
        // always sent as the stock value the caller expects to find.
        val json = JSONObject().apply {
            put("operationId", operationId)
            put("productId", productId)
            // Enum values go over the wire by constant name, so renaming a StockOperationType
            // constant changes the payload.
            put("operationType", operationType.name)
            quantity?.let { put("quantity", it) }
            targetQuantity?.let { put("targetQuantity", it) }
            put("expectedStock", expectedStock)
            warehouseId?.let { put("warehouseId", it) }
            expectedWarehouseStock?.let { put("expectedWarehouseStock", it) }
            // This flag is only written when true, so a missing key means false; adjustOrderStock,
            // by contrast, is always written.
            if (confirmNegativeWarehouseStock) put("confirmNegativeWarehouseStock", true)
            put("adjustOrderStock", adjustOrderStock)
            put("operatedBy", operatedBy)
            put("reason", reason)
            note?.let { put("note", it) }
            unitPrice?.let { put("unitPrice", it) }
            totalAmount?.let { put("totalAmount", it) }
            batchNumber?.let { put("batchNumber", it) }
            purchaseBatchId?.let { put("purchaseBatchId", it) }
            purchaseDate?.let { put("purchaseDate", it) }
            expiryDate?.let { put("expiryDate", it) }
            put("voucherImages", JSONArray(voucherImages))
            supplierName?.let { put("supplierName", it) }
            supplierPhone?.let { put("supplierPhone", it) }
            productionDateOrLot?.let { put("productionDateOrLot", it) }
            relatedOrderId?.let { put("relatedOrderId", it) }
            relatedOrderNumber?.let { put("relatedOrderNumber", it) }
            relatedBatchId?.let { put("relatedBatchId", it) }
            relatedBatchNumber?.let { put("relatedBatchNumber", it) }
        }

        return@withContext AtomicStockAdjustmentResult(
            batchId = json.optString("batchId"),
            currentStock = json.optInt("currentStock")
        )
    }

}
