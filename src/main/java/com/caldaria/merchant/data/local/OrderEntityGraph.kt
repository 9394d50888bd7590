/*
 * Bundles lists of order-related entity rows into one immutable value, with one list for each kind
 * of row, from orders and their items to deliveries, returns, restocks, payments and snapshots.
 */
package com.caldaria.merchant.data.local

/**
 * Every list defaults to empty, so a caller can build a graph holding only the kinds of rows it
 * has, such as just orders and orderItems.
 */
data class OrderEntityGraph(
    val orders: List<OrderEntity> = emptyList(),
    val orderItems: List<OrderItemEntity> = emptyList(),
    val deliveryBatches: List<OrderDeliveryBatchEntity> = emptyList(),
    val deliveryItems: List<OrderDeliveryItemEntity> = emptyList(),
    val deliveryProofs: List<OrderDeliveryProofEntity> = emptyList(),
    val paperReceipts: List<OrderPaperReceiptEntity> = emptyList(),
    val returnRecords: List<OrderReturnRecordEntity> = emptyList(),
    val returnItems: List<OrderReturnItemEntity> = emptyList(),
    val returnProofs: List<OrderReturnProofEntity> = emptyList(),
    val restockRecords: List<OrderRestockRecordEntity> = emptyList(),
    val restockItems: List<OrderRestockItemEntity> = emptyList(),
    val paymentRecords: List<OrderPaymentRecordEntity> = emptyList(),
    val snapshots: List<OrderSnapshotEntity> = emptyList(),
)
