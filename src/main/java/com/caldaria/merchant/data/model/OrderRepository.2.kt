package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.ProductRepository

object OrderRepository {

    /**
     * 创建订单
     */
    fun createOrder(
        id: String,
        orderNumber: String,
        customerName: String,
        customerPhone: String,
        address: String,
        items: List<OrderItem>,
        paidAmount: Double,
        paymentMethod: PaymentMethod,
        customerId: String = "",
        createdAt: Long = System.currentTimeMillis(),
        paperReceipts: List<com.caldaria.merchant.data.model.PaperReceipt> = emptyList(),
        remarks: String = ""
    ): Order {
        // ========== 在这里，订单记录下customerId，建立与客户的关联关系 ==========
        var finalCustomerId = customerId
        
        // 如果customerId为空但customerPhone不为空，尝试根据手机号查找已有客户
        if (finalCustomerId.isBlank() && customerPhone.isNotBlank()) {
            // The phone must match exactly, and the first customer found wins. With no match, the
            // order keeps a blank customerId.
            val existingCustomer = com.caldaria.merchant.data.repository.CustomerRepository.getAllCustomers()
                .find { it.phone == customerPhone }
            finalCustomerId = existingCustomer?.id ?: ""
        }
        
        println("OrderRepository: 创建订单 - 客户ID: $finalCustomerId, 客户名称: $customerName")
        
        val totalAmount = items.sumOf { it.subTotal }
        // An empty or zero-total order is never marked paid. Overpaying counts as paid, e.g. total
        // 100 with 120 paid.
        val isPaid = paidAmount >= totalAmount && totalAmount > 0
        
        // 获取当前用户的门店ID和用户ID
        val shopId = com.caldaria.merchant.MerchantApplication.currentShopId
        val userId = com.caldaria.merchant.MerchantApplication.currentUserId
        
        println("OrderRepository: 创建订单 - shopId=$shopId, userId=$userId")
        
        // The payment history gets a single opening record only when paidAmount > 0.
        // directPaidAmount keeps the full amount even when it exceeds the total.
        val order = Order(
            id = id,
            orderNumber = orderNumber,
            customerId = finalCustomerId,
            customerName = customerName,
            customerPhone = customerPhone,
            customerAddress = address,
            items = items,
            totalAmount = totalAmount,
            status = OrderStatus.PENDING,
            createdAt = createdAt,
            remarks = remarks,
            paymentMethod = paymentMethod,
            isPaid = isPaid,
            paymentRecords = emptyList(), // Start with empty payment records
            directPaidAmount = paidAmount, // ★开单时的一次性收款
            paperReceipts = paperReceipts, // 纸质小票签收记录
            paymentHistory = if (paidAmount > 0) listOf(
                OrderPaymentRecord(
                    orderId = id,
                    amount = paidAmount,
                    method = paymentMethod,
                    paymentDate = createdAt,
                    type = "开单收款",
                    operatorId = userId,
                    operatorName = com.caldaria.merchant.MerchantApplication.currentUserDisplayName,
                    createdAt = createdAt,
                    updatedAt = createdAt
                )
            ) else emptyList(),
            shopId = shopId,
            userId = userId
        )
        
        // The order is stored before it is returned, so callers receive an order that is already
        // registered.
        addOrder(order)
        println("OrderRepository: 已创建订单 #${order.orderNumber} 关联到客户ID: ${order.customerId}")
        return order
    }

    // Resolves the stock product behind an order item id: the order item itself, then a restock
    // item with that id, then an "extra_" id suffix, and finally a lookup by product name and unit.
    private fun resolveOrderMutationProductId(
        order: Order,
        orderItemId: String,
        fallbackName: String? = null,
        fallbackUnit: String? = null
    ): String? {
        val mainItem = order.items.find { it.id == orderItemId }
        if (mainItem != null) {
            // Temporary non-stock and receipt-temp items return null here and skip every fallback,
            // so a name match can never attach stock to them.
            if (mainItem.isTemporaryNonStock || mainItem.productId.startsWith("receipt-temp:")) {
                return null
            }
            mainItem.productId
                .takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                ?.let { return it }
        }

        // A restock item's id ends in the product id after its last underscore. For example,
        // "r_5_p42" yields "p42", but only if that product exists.
        val restockProductId = order.restockRecords
            .asSequence()
            .flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }
            ?.orderItemId
            ?.substringAfterLast('_')
            ?.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
        if (restockProductId != null) {
            return restockProductId
        }

        if (orderItemId.startsWith("extra_")) {
            // For an "extra_" id, the same last-underscore rule applies, so "extra_3_p42" yields
            // "p42".
            val extraProductId = orderItemId.substringAfterLast('_')
                .takeIf { it.isNotBlank() && it != orderItemId && ProductRepository.getProductById(it) != null }
            if (extraProductId != null) {
                return extraProductId
            }
        }

        // A name plus unit match is tried first. If no unit matches, the first product with the
        // same name is used, whatever its unit.
        if (!fallbackName.isNullOrBlank()) {
            val matchedByNameAndUnit = ProductRepository.getAllProducts().find {
                it.name == fallbackName && (fallbackUnit.isNullOrBlank() || it.unit == fallbackUnit)
            }
            if (matchedByNameAndUnit != null) {
                return matchedByNameAndUnit.id
            }
            return ProductRepository.getAllProducts().find { it.name == fallbackName }?.id
        }

        return null
    }

    private fun buildOrderStockImpactMap(order: Order): Map<String, Int> {
        val deliveredEvents = mutableListOf<TimedProductInventoryQuantity>()
        val returnEvents = mutableListOf<TimedProductInventoryQuantity>()

        // Only delivered batches affect stock. Each event is timed by actual delivery, then
        // planned delivery, then batch creation.
        order.deliveryBatches
            .filter { it.deliveryStatus == com.caldaria.merchant.data.model.DeliveryStatus.DELIVERED }
            .forEach { batch ->
                val eventTime = batch.actualDeliveryTime?.toEpochMilli()
                    ?: batch.deliveryTime?.toEpochMilli()
                    ?: batch.creationTime.toEpochMilli()

                batch.items.forEach { batchItem ->
                    if (batchItem.isTemporaryNonStock || batchItem.productId.startsWith("receipt-temp:")) {
                        return@forEach
                    }
                    // A batch item is also skipped when its id belongs to a temporary main item,
                    // even if the batch item itself isn't flagged.
                    val isMainItem = order.items.find { it.id == batchItem.id }?.isTemporaryNonStock == true
                    if (isMainItem) {
                        return@forEach
                    }
                    // Quantities that come out at zero or below after toInt() are ignored rather
                    // than counted.
                    val quantity = batchItem.quantity.toInt()
                    if (quantity <= 0) return@forEach
                    val productId = batchItem.productId.takeIf { it.isNotBlank() && ProductRepository.getProductById(it) != null }
                        ?: resolveOrderMutationProductId(order, batchItem.id, batchItem.productName, batchItem.unit)
                    if (!productId.isNullOrBlank()) {
                        deliveredEvents += TimedProductInventoryQuantity(productId, quantity, eventTime)
                    }
                }
            }

        order.returnRecords.forEach { record ->
            record.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    returnEvents += TimedProductInventoryQuantity(productId, quantity, record.createdAt)
                }
            }
        }

        // Deliveries and returns are kept as timed events rather than summed here, so they can be
        // combined in time order.
        return buildChronologicalDeliveredStockImpact(deliveredEvents, returnEvents)
    }

    /**
     * The reservation is main items plus restocks minus returns. For example, 10 ordered, 3
     * restocked and 5 returned reserves 8. Entries can go negative when returns exceed the rest.
     */
    private fun buildOrderReservationImpactMap(order: Order): Map<String, Int> {
        val reservationQuantityMap = mutableMapOf<String, Int>()

        order.items.forEach { item ->
            if (item.isTemporaryNonStock || item.productId.startsWith("receipt-temp:")) {
                return@forEach
            }
            val quantity = item.quantity.toInt()
            // Main items use their own productId with no fallback lookup, so an item whose product
            // was deleted reserves nothing.
            if (quantity <= 0 || item.productId.isBlank() || ProductRepository.getProductById(item.productId) == null) {
                return@forEach
            }
            reservationQuantityMap[item.productId] =
                (reservationQuantityMap[item.productId] ?: 0) + quantity
        }

        order.restockRecords.forEach { restockRecord ->
            restockRecord.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    reservationQuantityMap[productId] = (reservationQuantityMap[productId] ?: 0) + quantity
                }
            }
        }

        order.returnRecords.forEach { returnRecord ->
            returnRecord.items.forEach { item ->
                val quantity = item.quantity.toInt()
                if (quantity <= 0) return@forEach
                val productId = resolveOrderMutationProductId(order, item.orderItemId, item.productName, item.unit)
                if (!productId.isNullOrBlank()) {
                    reservationQuantityMap[productId] = (reservationQuantityMap[productId] ?: 0) - quantity
                }
            }
        }

        // Entries that net to zero are dropped, so a product absent from the map means no
        // reservation.
        return reservationQuantityMap.filterValues { it != 0 }
    }

    /**
     * The first match wins, searching items, restocks, returns, then delivery batches. An unknown
     * id gives (null, null).
     */
    private fun resolveOrderItemHint(order: Order, orderItemId: String): Pair<String?, String?> {
        order.items.firstOrNull { it.id == orderItemId }?.let { return it.productName to it.unit }
        order.restockRecords.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }?.let { return it.productName to it.unit }
        order.returnRecords.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.orderItemId == orderItemId }?.let { return it.productName to it.unit }
        order.deliveryBatches.asSequence().flatMap { it.items.asSequence() }
            .firstOrNull { it.id == orderItemId }?.let { return it.productName to it.unit }
        return null to null
    }
}
