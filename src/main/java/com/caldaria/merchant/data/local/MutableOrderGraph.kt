/*
 * Flattens Order domain objects into row lists, one list per Room entity type, so a set of orders
 * can be handed on together as a single OrderEntityGraph. Callers call add once for each order and
 * then call build. Each add call derives a scope key from the order's shopId and userId. It stamps
 * that key and the order id on every row it creates, and nested rows also carry their parent batch
 * or record id and their index within that parent's list.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.toOrderOperationLogJsonArray

internal class MutableOrderGraph {
    /**
     * Every add call appends here without checking orderId, so adding the same order twice yields
     * duplicate rows in this list and in every child list.
     */
    private val orders = mutableListOf<OrderEntity>()
    private val orderItems = mutableListOf<OrderItemEntity>()
    private val deliveryBatches = mutableListOf<OrderDeliveryBatchEntity>()
    private val deliveryItems = mutableListOf<OrderDeliveryItemEntity>()
    private val deliveryProofs = mutableListOf<OrderDeliveryProofEntity>()
    private val paperReceipts = mutableListOf<OrderPaperReceiptEntity>()
    private val returnRecords = mutableListOf<OrderReturnRecordEntity>()
    private val returnItems = mutableListOf<OrderReturnItemEntity>()
    private val returnProofs = mutableListOf<OrderReturnProofEntity>()
    private val restockRecords = mutableListOf<OrderRestockRecordEntity>()
    private val restockItems = mutableListOf<OrderRestockItemEntity>()
    private val paymentRecords = mutableListOf<OrderPaymentRecordEntity>()
    private val snapshots = mutableListOf<OrderSnapshotEntity>()

    fun add(order: Order) {
        // Computed once so the order row and all of its child rows share one scope key.
        val scopeKey = syncOutboxScopeKey(order.shopId, order.userId)
        // Status, paymentStatus and paymentMethod are stored by enum name, so renaming a constant
        // changes what gets written; operation logs go into one JSON string column instead of
        // child rows.
        orders += OrderEntity(
            scopeKey = scopeKey,
            orderId = order.id,
            orderNumber = order.orderNumber,
            customerId = order.customerId,
            customerName = order.customerName,
            customerPhone = order.customerPhone,
            address = order.address,
            totalAmount = order.totalAmount,
            status = order.status.name,
            createdAt = order.createdAt,
            updatedAt = order.updatedAt,
            remarks = order.remarks,
            paymentStatus = order.paymentStatus.name,
            paymentMethod = order.paymentMethod.name,
            storeName = order.storeName,
            payStatus = order.payStatus,
            paidAmount = order.paidAmount,
            sourceSystem = order.sourceSystem,
            externalOrderNumber = order.externalOrderNumber,
            importBatchId = order.importBatchId,
            financialVerificationStatus = order.financialVerificationStatus,
            affectsInventory = order.affectsInventory,
            legacyEmptyDocument = order.legacyEmptyDocument,
            shopId = order.shopId,
            userId = order.userId,
            isDeleted = order.isDeleted,
            operationLogsJson = order.operationLogs.toOrderOperationLogJsonArray().toString()
        )
        // position is the index in the source list, so rows keep their original order; it
        // restarts at zero for each order.
        order.items.forEachIndexed { index, item ->
            orderItems += item.toOrderItemEntity(scopeKey, order.id, index)
        }
        // Batch positions count the batches of this order. The items and proofs inside each batch
        // are indexed separately within that batch and keyed by batch.id. So batches A (two items)
        // and B (one item) give A's items positions 0 and 1 and B's item position 0.
        order.deliveryBatches.forEachIndexed { batchIndex, batch ->
            deliveryBatches += batch.toEntity(
                scopeKey = scopeKey,
                orderId = order.id,
                position = batchIndex
            )
            batch.items.forEachIndexed { itemIndex, item ->
                deliveryItems += item.toDeliveryItemEntity(
                    scopeKey = scopeKey,
                    orderId = order.id,
                    batchId = batch.id,
                    position = itemIndex
                )
            }
            // Proof positions restart at zero for each batch and are independent of that batch's
            // item positions.
            batch.deliveryProofs.forEachIndexed { proofIndex, proof ->
                deliveryProofs += proof.toEntity(
                    scopeKey = scopeKey,
                    orderId = order.id,
                    batchId = batch.id,
                    position = proofIndex
                )
            }
        }
        // Paper receipts belong to the order itself, so unlike delivery proofs they carry no batch
        // id.
        order.paperReceipts.forEachIndexed { proofIndex, proof ->
            paperReceipts += OrderPaperReceiptEntity(
                scopeKey = scopeKey,
                orderId = order.id,
                receiptId = proof.id,
                position = proofIndex,
                photoUri = proof.photoUri,
                uploadDate = proof.uploadDate,
                description = proof.description
            )
        }
        order.returnRecords.forEachIndexed { recordIndex, record ->
            returnRecords += OrderReturnRecordEntity(
                scopeKey = scopeKey,
                orderId = order.id,
                recordId = record.id,
                position = recordIndex,
                createdAt = record.createdAt,
                remark = record.remark
            )
            // Return items point back at the sold line through orderItemId, not by its position in
            // orderItems.
            record.items.forEachIndexed { itemIndex, item ->
                returnItems += OrderReturnItemEntity(
                    scopeKey = scopeKey,
                    orderId = order.id,
                    recordId = record.id,
                    position = itemIndex,
                    orderItemId = item.orderItemId,
                    productName = item.productName,
                    quantity = item.quantity,
                    unit = item.unit
                )
            }
            // Return proofs are indexed per record, so their position restarts at zero for each
            // return record.
            record.proofs.forEachIndexed { proofIndex, proof ->
                returnProofs += OrderReturnProofEntity(
                    scopeKey = scopeKey,
                    orderId = order.id,
                    recordId = record.id,
                    proofId = proof.id,
                    position = proofIndex,
                    photoUrl = proof.photoUrl,
                    uploadTime = proof.uploadTime,
                    note = proof.note
                )
            }
        }
        // Restock records follow the return pattern but have no proofs, and their items also keep
        // a price.
        order.restockRecords.forEachIndexed { recordIndex, record ->
            restockRecords += OrderRestockRecordEntity(
                scopeKey = scopeKey,
                orderId = order.id,
                recordId = record.id,
                position = recordIndex,
                createdAt = record.createdAt
            )
            record.items.forEachIndexed { itemIndex, item ->
                restockItems += OrderRestockItemEntity(
                    scopeKey = scopeKey,
                    orderId = order.id,
                    recordId = record.id,
                    position = itemIndex,
                    orderItemId = item.orderItemId,
                    productName = item.productName,
                    quantity = item.quantity,
                    unit = item.unit,
                    price = item.price
                )
            }
        }
        // Payment records and snapshots get no position, so their list order is not stored here.
        order.paymentRecords.forEach { record ->
            paymentRecords += record.toEntity(scopeKey, order.id)
        }
        order.snapshots.forEach { snapshot ->
            snapshots += snapshot.toEntity(scopeKey, order.id)
        }
    }

    /**
     * build neither clears nor resets the lists, so a later build after more add calls also
     * includes every order added before.
     */
    fun build(): OrderEntityGraph = OrderEntityGraph(
        orders = orders,
        orderItems = orderItems,
        deliveryBatches = deliveryBatches,
        deliveryItems = deliveryItems,
        deliveryProofs = deliveryProofs,
        paperReceipts = paperReceipts,
        returnRecords = returnRecords,
        returnItems = returnItems,
        returnProofs = returnProofs,
        restockRecords = restockRecords,
        restockItems = restockItems,
        paymentRecords = paymentRecords,
        snapshots = snapshots
    )
}
