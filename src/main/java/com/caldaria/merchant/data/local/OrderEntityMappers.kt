/*
 * Converts orders between the domain model and flat entity rows in both directions. Writing passes
 * each Order through MutableOrderGraph, and the entity builders here take a scopeKey, owning
 * orderId and list position from the caller. Reading first groups every child table by a composite
 * key of scope plus parent id, then rebuilds each order's nested lists sorted by stored position,
 * or by timestamp where rows carry none. Enums are stored by constant name and read back through
 * enumOrDefault, so an unknown name yields a fixed default instead of failing the load.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderPaymentType
import com.caldaria.merchant.data.model.OrderSnapshot
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.PaymentStatus
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.parseOrderOperationLogsJson
import java.time.Instant

/**
 * Hands each order to MutableOrderGraph.add in list order and returns the result of build; all
 * flattening into rows happens in that class.
 */
internal fun List<Order>.toLocalOrderGraph(): OrderEntityGraph =
    MutableOrderGraph().apply {
        this@toLocalOrderGraph.forEach(::add)
    }.build()

/**
 * Each child table is grouped once into a map up front, so rebuilding an order is a set of map
 * lookups rather than a scan of every row per order. Child rows whose key matches no order row are
 * dropped. An order with no children of a kind gets an empty list through orEmpty.
 */
internal fun OrderEntityGraph.toModels(): List<Order> {
    // Keys include scopeKey, so orderId "A" under scope "s1" and orderId "A" under "s2" form two
    // separate groups and never share items.
    val itemsByOrder = orderItems.groupBy { it.aggregateKey() }
    // Delivery items and proofs are keyed by scope and batch id only, not by order. A batch's
    // children therefore attach correctly only while batch ids are unique within a scope.
    val deliveryItemsByBatch = deliveryItems.groupBy { it.batchKey() }
    val deliveryProofsByBatch = deliveryProofs.groupBy { it.batchKey() }
    val batchesByOrder = deliveryBatches.groupBy { it.aggregateKey() }
    val receiptsByOrder = paperReceipts.groupBy { it.aggregateKey() }
    // Return and restock children are keyed by scope, order and record id, so a record id only has
    // to be unique within its order.
    val itemsByReturn = returnItems.groupBy { it.recordKey() }
    val proofsByReturn = returnProofs.groupBy { it.recordKey() }
    val returnsByOrder = returnRecords.groupBy { it.aggregateKey() }
    val restockItemsByRecord = restockItems.groupBy { it.recordKey() }
    val restocksByOrder = restockRecords.groupBy { it.aggregateKey() }
    val paymentsByOrder = paymentRecords.groupBy { it.aggregateKey() }
    val snapshotsByOrder = snapshots.groupBy { it.aggregateKey() }

    // The final list is sorted newest first by updatedAt, falling back to createdAt when it is
    // null. An order created at 700 and never updated comes before one updated at 500.
    return orders.map { order ->
        val orderKey = order.aggregateKey()
        // groupBy keeps table row order, so each child list is re-sorted by its stored position to
        // restore the order it was written in. Payments and snapshots have no position and are
        // ordered newest first by time. Unparseable status, paymentStatus and paymentMethod become
        // PENDING, UNPAID and CASH.
        Order(
            id = order.orderId,
            orderNumber = order.orderNumber,
            customerId = order.customerId,
            customerName = order.customerName,
            customerPhone = order.customerPhone,
            address = order.address,
            items = itemsByOrder[orderKey].orEmpty()
                .sortedBy { it.position }
                .map { it.toModel() },
            totalAmount = order.totalAmount,
            status = order.status.enumOrDefault(OrderStatus.PENDING),
            createdAt = order.createdAt,
            updatedAt = order.updatedAt,
            remarks = order.remarks,
            paymentStatus = order.paymentStatus.enumOrDefault(PaymentStatus.UNPAID),
            paymentMethod = order.paymentMethod.enumOrDefault(PaymentMethod.CASH),
            storeName = order.storeName,
            payStatus = order.payStatus,
            deliveryBatches = batchesByOrder[orderKey].orEmpty()
                .sortedBy { it.position }
                .map { batch ->
                    val batchKey = batch.batchKey()
                    // The batch's items and proofs are looked up by its own scope and batch id,
                    // not by the order key.
                    batch.toModel(
                        items = deliveryItemsByBatch[batchKey].orEmpty()
                            .sortedBy { it.position }
                            .map { it.toModel() },
                        deliveryProofs = deliveryProofsByBatch[batchKey].orEmpty()
                            .sortedBy { it.position }
                            .map { it.toModel() },
                    )
                },
            paidAmount = order.paidAmount,
            paperReceipts = receiptsByOrder[orderKey].orEmpty()
                .sortedBy { it.position }
                .map { it.toModel() },
            returnRecords = returnsByOrder[orderKey].orEmpty()
                .sortedBy { it.position }
                .map { record ->
                    val recordKey = record.recordKey()
                    // Return items and proofs are looked up by the record's scope, order and
                    // record id.
                    record.toModel(
                        items = itemsByReturn[recordKey].orEmpty()
                            .sortedBy { it.position }
                            .map { it.toModel() },
                        proofs = proofsByReturn[recordKey].orEmpty()
                            .sortedBy { it.position }
                            .map { it.toModel() },
                    )
                },
            restockRecords = restocksByOrder[orderKey].orEmpty()
                .sortedBy { it.position }
                .map { record ->
                    record.toModel(
                        items = restockItemsByRecord[record.recordKey()].orEmpty()
                            .sortedBy { it.position }
                            .map { it.toModel() },
                    )
                },
            paymentRecords = paymentsByOrder[orderKey].orEmpty()
                .sortedByDescending { it.occurredAt }
                .map { it.toModel() },
            snapshots = snapshotsByOrder[orderKey].orEmpty()
                .sortedByDescending { it.createdAt }
                .map { it.toModel() },
            operationLogs = parseOrderOperationLogsJson(order.operationLogsJson),
            sourceSystem = order.sourceSystem,
            externalOrderNumber = order.externalOrderNumber,
            importBatchId = order.importBatchId,
            financialVerificationStatus = order.financialVerificationStatus,
            affectsInventory = order.affectsInventory,
            legacyEmptyDocument = order.legacyEmptyDocument,
            shopId = order.shopId,
            userId = order.userId,
            isDeleted = order.isDeleted,
        )
    }.sortedByDescending { it.updatedAt ?: it.createdAt }
}

/**
 * Builds the row recording a deleted order id. Its scope key comes from syncOutboxScopeKey over
 * the same shopId and userId stored on the row. createdAt defaults to the wall clock at call time,
 * and callers may pass a fixed value.
 */
internal fun deletedOrderIdEntity(
    orderId: String,
    shopId: String?,
    userId: String?,
    createdAt: Long = System.currentTimeMillis(),
): DeletedOrderIdEntity = DeletedOrderIdEntity(
    scopeKey = syncOutboxScopeKey(shopId, userId),
    orderId = orderId,
    shopId = shopId,
    userId = userId,
    createdAt = createdAt,
)

/**
 * position is the caller-supplied index that toModels sorts on. scopeKey and orderId must match
 * the parent order row, or the item lands under a different AggregateKey and is lost on read.
 */
internal fun OrderItem.toOrderItemEntity(scopeKey: String, orderId: String, position: Int): OrderItemEntity =
    OrderItemEntity(
        scopeKey = scopeKey,
        orderId = orderId,
        itemId = id,
        position = position,
        productId = productId,
        productName = productName,
        price = price,
        quantity = quantity,
        unit = unit,
        subTotal = subTotal,
        isTemporaryNonStock = isTemporaryNonStock,
        specification = specification,
        manufacturer = manufacturer,
        applicationScope = applicationScope,
        sourceRowNumber = sourceRowNumber,
    )

/**
 * Unlike the order item row, this row does not store specification, manufacturer, applicationScope
 * or sourceRowNumber. An item read back from a delivery batch has those fields at OrderItem's
 * defaults.
 */
internal fun OrderItem.toDeliveryItemEntity(
    scopeKey: String,
    orderId: String,
    batchId: String,
    position: Int,
): OrderDeliveryItemEntity = OrderDeliveryItemEntity(
    scopeKey = scopeKey,
    orderId = orderId,
    batchId = batchId,
    itemId = id,
    position = position,
    productId = productId,
    productName = productName,
    price = price,
    quantity = quantity,
    unit = unit,
    subTotal = subTotal,
    isTemporaryNonStock = isTemporaryNonStock,
)

/**
 * Epoch milliseconds become Instant values. The nullable delivery times stay null, while
 * creationTime is always converted. The row's compatibilityBatchId fills the model's batchId,
 * which is separate from its id.
 */
private fun OrderDeliveryBatchEntity.toModel(
    items: List<OrderItem>,
    deliveryProofs: List<DeliveryProof>,
): DeliveryBatch = DeliveryBatch(
    id = batchId,
    batchNumber = batchNumber,
    orderId = orderId,
    items = items,
    deliveryStatus = deliveryStatus.enumOrDefault(DeliveryStatus.PENDING),
    deliveryPerson = deliveryPerson,
    deliveryTime = deliveryTime?.let(Instant::ofEpochMilli),
    actualDeliveryTime = actualDeliveryTime?.let(Instant::ofEpochMilli),
    deliveryProofs = deliveryProofs,
    remarks = remarks,
    deliveryRemarks = deliveryRemarks,
    taskId = taskId,
    signatureImageUrl = signatureImageUrl,
    signatureSignedAt = signatureSignedAt,
    signatureSignerName = signatureSignerName,
    signaturePhoneSuffix = signaturePhoneSuffix,
    signatureSource = signatureSource,
    assignedDriver = assignedDriver,
    vehicleNumber = vehicleNumber,
    destinationAddress = destinationAddress,
    customerName = customerName,
    customerPhone = customerPhone,
    // An unparseable status falls back to the parsed delivery status.
    status = status.enumOrDefault(deliveryStatus.enumOrDefault(DeliveryStatus.PENDING)),
    creationTime = Instant.ofEpochMilli(creationTime),
    batchId = compatibilityBatchId,
)

/**
 * Enums are written by constant name. Renaming a DeliveryStatus constant makes rows already saved
 * with the old name read back as the fallback instead.
 */
internal fun DeliveryBatch.toEntity(scopeKey: String, orderId: String, position: Int): OrderDeliveryBatchEntity =
    OrderDeliveryBatchEntity(
        scopeKey = scopeKey,
        batchId = id,
        orderId = orderId,
        position = position,
        batchNumber = batchNumber,
        deliveryStatus = deliveryStatus.name,
        status = status.name,
        deliveryPerson = deliveryPerson,
        deliveryTime = deliveryTime?.toEpochMilli(),
        actualDeliveryTime = actualDeliveryTime?.toEpochMilli(),
        remarks = remarks,
        deliveryRemarks = deliveryRemarks,
        taskId = taskId,
        signatureImageUrl = signatureImageUrl,
        signatureSignedAt = signatureSignedAt,
        signatureSignerName = signatureSignerName,
        signaturePhoneSuffix = signaturePhoneSuffix,
        signatureSource = signatureSource,
        compatibilityBatchId = batchId,
        assignedDriver = assignedDriver,
        vehicleNumber = vehicleNumber,
        creationTime = creationTime.toEpochMilli(),
        destinationAddress = destinationAddress,
        customerName = customerName,
        customerPhone = customerPhone,
    )

/**
 * The stored batchId is the parameter supplied for the parent batch, not the proof's own batchId
 * field. A round trip therefore returns the parent's id in that field.
 */
internal fun DeliveryProof.toEntity(
    scopeKey: String,
    orderId: String,
    batchId: String,
    position: Int,
): OrderDeliveryProofEntity = OrderDeliveryProofEntity(
    scopeKey = scopeKey,
    orderId = orderId,
    batchId = batchId,
    proofId = id,
    position = position,
    photoUrl = photoUrl,
    uploadTime = uploadTime,
    location = location,
    note = note,
    type = type,
)

/**
 * Payment rows carry no position, and read order comes from occurredAt, newest first. type and
 * paymentMethod are stored by enum name.
 */
internal fun OrderPaymentRecord.toEntity(scopeKey: String, orderId: String): OrderPaymentRecordEntity =
    OrderPaymentRecordEntity(
        scopeKey = scopeKey,
        orderId = orderId,
        recordId = id,
        type = type.name,
        amount = amount,
        paymentMethod = paymentMethod.name,
        occurredAt = occurredAt,
        note = note,
        proofUrl = proofUrl,
        operatorId = operatorId,
        operatorName = operatorName,
        createdAt = createdAt,
        updatedAt = updatedAt,
        isDeleted = isDeleted,
    )

/**
 * Snapshot rows carry no position, and read order comes from createdAt, newest first. The frozen
 * JSON and checksum are copied as they are, without checks here.
 */
internal fun OrderSnapshot.toEntity(scopeKey: String, orderId: String): OrderSnapshotEntity =
    OrderSnapshotEntity(
        scopeKey = scopeKey,
        orderId = orderId,
        snapshotId = id,
        version = version,
        createdAt = createdAt,
        reason = reason,
        operatorName = operatorName,
        frozenOrderJson = frozenOrderJson,
        checksum = checksum,
    )

/**
 * Restores every column written by toOrderItemEntity, including the fields that delivery items
 * leave out.
 */
private fun OrderItemEntity.toModel(): OrderItem = OrderItem(
    id = itemId,
    productId = productId,
    productName = productName,
    price = price,
    quantity = quantity,
    unit = unit,
    subTotal = subTotal,
    isTemporaryNonStock = isTemporaryNonStock,
    specification = specification,
    manufacturer = manufacturer,
    applicationScope = applicationScope,
    sourceRowNumber = sourceRowNumber,
)

/**
 * Only the columns written by toDeliveryItemEntity are restored; the rest take OrderItem's
 * defaults.
 */
private fun OrderDeliveryItemEntity.toModel(): OrderItem = OrderItem(
    id = itemId,
    productId = productId,
    productName = productName,
    price = price,
    quantity = quantity,
    unit = unit,
    subTotal = subTotal,
    isTemporaryNonStock = isTemporaryNonStock,
)

/**
 * batchId comes from the row, which holds the parent batch id that toEntity was given.
 */
private fun OrderDeliveryProofEntity.toModel(): DeliveryProof = DeliveryProof(
    id = proofId,
    batchId = batchId,
    photoUrl = photoUrl,
    uploadTime = uploadTime,
    location = location,
    note = note,
    type = type,
)

/**
 * Paper receipt rows are only read in this mapping; their orderId is taken from the row.
 */
private fun OrderPaperReceiptEntity.toModel(): PaperReceipt = PaperReceipt(
    id = receiptId,
    photoUri = photoUri,
    uploadDate = uploadDate,
    description = description,
    orderId = orderId,
)

/**
 * Items and proofs arrive already sorted by position from toModels.
 */
private fun OrderReturnRecordEntity.toModel(
    items: List<ReturnItem>,
    proofs: List<ReturnProof>,
): ReturnRecord = ReturnRecord(
    id = recordId,
    orderId = orderId,
    items = items,
    createdAt = createdAt,
    remark = remark,
    proofs = proofs,
)

/**
 * Return items map only name, quantity and unit alongside the order item reference.
 */
private fun OrderReturnItemEntity.toModel(): ReturnItem = ReturnItem(
    orderItemId = orderItemId,
    productName = productName,
    quantity = quantity,
    unit = unit,
)

private fun OrderReturnProofEntity.toModel(): ReturnProof = ReturnProof(
    id = proofId,
    photoUrl = photoUrl,
    uploadTime = uploadTime,
    note = note,
)

/**
 * Items arrive already sorted by position from toModels.
 */
private fun OrderRestockRecordEntity.toModel(items: List<RestockItem>): RestockRecord = RestockRecord(
    id = recordId,
    orderId = orderId,
    items = items,
    createdAt = createdAt,
)

/**
 * Restock items keep their price, unlike return items.
 */
private fun OrderRestockItemEntity.toModel(): RestockItem = RestockItem(
    orderItemId = orderItemId,
    productName = productName,
    quantity = quantity,
    unit = unit,
    price = price,
)

/**
 * An unparseable type becomes RECEIPT and an unparseable paymentMethod becomes CASH. The row is
 * still kept in either case.
 */
private fun OrderPaymentRecordEntity.toModel(): OrderPaymentRecord = OrderPaymentRecord(
    id = recordId,
    orderId = orderId,
    type = type.enumOrDefault(OrderPaymentType.RECEIPT),
    amount = amount,
    paymentMethod = paymentMethod.enumOrDefault(PaymentMethod.CASH),
    occurredAt = occurredAt,
    note = note,
    proofUrl = proofUrl,
    operatorId = operatorId,
    operatorName = operatorName,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isDeleted = isDeleted,
)

/**
 * Field-for-field inverse of OrderSnapshot.toEntity.
 */
private fun OrderSnapshotEntity.toModel(): OrderSnapshot = OrderSnapshot(
    id = snapshotId,
    version = version,
    createdAt = createdAt,
    reason = reason,
    operatorName = operatorName,
    frozenOrderJson = frozenOrderJson,
    checksum = checksum,
)

/**
 * The order row and each direct child build AggregateKey from the same two fields, scopeKey and
 * orderId. Map lookups in toModels succeed only because these match exactly.
 */
private fun OrderEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderItemEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderDeliveryBatchEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderPaperReceiptEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderReturnRecordEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderRestockRecordEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderPaymentRecordEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

private fun OrderSnapshotEntity.aggregateKey(): AggregateKey = AggregateKey(scopeKey, orderId)

/**
 * BatchKey joins a batch to its items and proofs by scope and batch id only.
 */
private fun OrderDeliveryBatchEntity.batchKey(): BatchKey = BatchKey(scopeKey, batchId)

private fun OrderDeliveryItemEntity.batchKey(): BatchKey = BatchKey(scopeKey, batchId)

private fun OrderDeliveryProofEntity.batchKey(): BatchKey = BatchKey(scopeKey, batchId)

/**
 * RecordKey joins return and restock records to their children by scope, order and record id.
 */
private fun OrderReturnRecordEntity.recordKey(): RecordKey = RecordKey(scopeKey, orderId, recordId)

private fun OrderReturnItemEntity.recordKey(): RecordKey = RecordKey(scopeKey, orderId, recordId)

private fun OrderReturnProofEntity.recordKey(): RecordKey = RecordKey(scopeKey, orderId, recordId)

private fun OrderRestockRecordEntity.recordKey(): RecordKey = RecordKey(scopeKey, orderId, recordId)

private fun OrderRestockItemEntity.recordKey(): RecordKey = RecordKey(scopeKey, orderId, recordId)

/**
 * enumValueOf is case-sensitive and throws on an unknown name, and runCatching turns any such
 * failure into the default. "PENDING" parses to DeliveryStatus.PENDING, while "pending" or an
 * empty string returns the default.
 */
private inline fun <reified T : Enum<T>> String.enumOrDefault(default: T): T =
    runCatching { enumValueOf<T>(this) }.getOrDefault(default)
