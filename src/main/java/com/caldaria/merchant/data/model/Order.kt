package com.caldaria.merchant.data.model

/**
 * A data class, so equals, hashCode and copy cover every field, the record lists included. Two
 * orders with the same id but different logs are not equal. Only the nine parameters without
 * defaults must be passed.
 */
data class Order(
    val id: String,
    val orderNumber: String,
    val customerId: String = "",
    val customerName: String,
    val customerPhone: String,
    val address: String,
    val items: List<OrderItem>,
    val totalAmount: Double,
    val status: OrderStatus,
    val createdAt: Long,
    val updatedAt: Long? = null,
    val remarks: String = "",
    val paymentStatus: PaymentStatus = PaymentStatus.UNPAID,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val storeName: String = "",
    val payStatus: Boolean = false,
    val deliveryBatches: List<DeliveryBatch> = emptyList(),
    val paidAmount: Double? = null,
    val paperReceipts: List<PaperReceipt> = emptyList(),
    val returnRecords: List<ReturnRecord> = emptyList(),
    val restockRecords: List<RestockRecord> = emptyList(),
    val paymentRecords: List<OrderPaymentRecord> = emptyList(),
    val snapshots: List<OrderSnapshot> = emptyList(),
    val operationLogs: List<OrderOperationLog> = emptyList(),
    val sourceSystem: String? = null,
    val externalOrderNumber: String? = null,
    val importBatchId: String? = null,
    val financialVerificationStatus: String? = null,
    val affectsInventory: Boolean = true,
    val legacyEmptyDocument: Boolean = false,
    val shopId: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)
