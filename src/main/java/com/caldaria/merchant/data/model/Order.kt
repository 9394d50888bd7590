/*
 * Defines the order record the merchant app passes around, plus a builder of two fixed sample
 * orders. Order keeps the core fields (customer, address, item lines, total, status, creation
 * time) required. Payment data, delivery, receipts, returns, restocks, snapshots, logs and import
 * metadata all default to empty lists, null or fixed values. getSampleOrders fills only the core
 * fields and a few extras, so every other field takes its default.
 */
package com.caldaria.merchant.data.model

/**
 * Being a data class, two orders are equal only when every field matches, including all the record
 * lists. payStatus and paymentStatus are separate fields, so each is set on its own.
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

/**
 * Each sample's totalAmount equals the sum of its item subTotals, each of which is price times
 * quantity: o1 is 198 × 5 = 990, and o2 is 150 × 3 + 80 × 2 = 450 + 160 = 610.
 */
fun getSampleOrders(): List<Order> {
    /**
     * The time is read once, so both createdAt values are offsets from the same instant: 86400000
     * ms is one day ago and 259200000 ms is three days ago.
     */
    val now = System.currentTimeMillis()
    /**
     * Each call builds new Order objects with a fresh timestamp and returns them in a read-only
     * list.
     */
    return listOf(
        Order(
            id = "o1",
            orderNumber = "DD20240401001",
            customerId = "c1",
            customerName = "王大田",
            customerPhone = "13876543210",
            address = "内蒙古自治区 塔秀乡 前进牧场 100号",
            items = listOf(
                OrderItem(
                    id = "oi11",
                    productId = "p1",
                    productName = "高效复合肥",
                    price = 198.0,
                    quantity = 5.0,
                    unit = "袋",
                    subTotal = 990.0
                )
            ),
            totalAmount = 990.0,
            status = OrderStatus.PENDING,
            createdAt = now - 86400000,
            storeName = "王村农资店",
            payStatus = false
        ),
        Order(
            id = "o2",
            orderNumber = "DD20240401002",
            customerId = "c2",
            customerName = "李四农户",
            customerPhone = "13987654321",
            address = "内蒙古自治区 塔秀乡 希望牧场 200号",
            items = listOf(
                OrderItem(
                    id = "oi21",
                    productId = "p2",
                    productName = "有机肥料",
                    price = 150.0,
                    quantity = 3.0,
                    unit = "袋",
                    subTotal = 450.0
                ),
                OrderItem(
                    id = "oi22",
                    productId = "p3",
                    productName = "农药",
                    price = 80.0,
                    quantity = 2.0,
                    unit = "瓶",
                    subTotal = 160.0
                )
            ),
            totalAmount = 610.0,
            status = OrderStatus.PROCESSING,
            createdAt = now - 259200000,
            storeName = "李村农资店",
            payStatus = true
        )
    )
}
