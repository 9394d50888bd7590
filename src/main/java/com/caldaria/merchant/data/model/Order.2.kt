package com.caldaria.merchant.data.model

/**
 * Fixed sample data. Each subtotal is price × quantity and totalAmount is the sum, e.g. 150×3 +
 * 80×2 = 610. createdAt is 86400000 ms (1 day) or 259200000 ms (3 days) before now.
 */
fun getSampleOrders(): List<Order> {
    // Read once so both sample timestamps share the same base.
    val now = System.currentTimeMillis()
    return listOf(
        Order(
            id = "o1",
            orderNumber = "DD20240401001",
            customerId = "c1",
            customerName = "王大田",
            customerPhone = "13876543210",
            deliveryAddress = "内蒙古自治区 塔秀乡 前进牧场 100号",
            items = listOf(
                OrderItem(
                    id = "oi11",
                    productId = "p1",
                    productName = "高效复合肥",
                    price = 198.0,
                    quantity = 5.0,
                    unit = "袋",
                    subtotal = 990.0
                )
            ),
            totalAmount = 990.0,
            status = OrderStatus.PENDING,
            createdAt = now - 86400000,
            deliveryRemark = null,
            employeeId = null,
            employeeName = "王村农资店",
            isPaid = false
        ),
        Order(
            id = "o2",
            orderNumber = "DD20240401002",
            customerId = "c2",
            customerName = "李四农户",
            customerPhone = "13987654321",
            deliveryAddress = "内蒙古自治区 塔秀乡 希望牧场 200号",
            items = listOf(
                OrderItem(
                    id = "oi21",
                    productId = "p2",
                    productName = "有机肥料",
                    price = 150.0,
                    quantity = 3.0,
                    unit = "袋",
                    subtotal = 450.0
                ),
                OrderItem(
                    id = "oi22",
                    productId = "p3",
                    productName = "农药",
                    price = 80.0,
                    quantity = 2.0,
                    unit = "瓶",
                    subtotal = 160.0
                )
            ),
            totalAmount = 610.0,
            status = OrderStatus.PROCESSING,
            createdAt = now - 259200000,
            deliveryRemark = null,
            employeeId = null,
            employeeName = "李村农资店",
            isPaid = true
        )
    )
}

/** 该订单的毛利总额；HUITAIZHANG 来源且财务核定未 VERIFIED 时不计入毛利。 */
fun Order.calculateProfit(): Double {
    // The source check is an exact, case-sensitive match, and any status other than exactly
    // "VERIFIED" counts as unverified, so such orders add 0 before items are looked at.
    if (sourceSystem == "HUITAIZHANG" &&
        financialVerificationStatus != "VERIFIED"
    ) return 0.0
    return calculateOrderProfitSummary(items).totalProfit
}

/** 明细维度毛利汇总；HUITAIZHANG 未核定时返回总额 0、空明细。 */
fun Order.calculateProfitSummary(): ProfitSummaryResult {
    // Same gate as calculateProfit, so the total and the per-item summary agree on zero for
    // unverified HUITAIZHANG orders.
    if (sourceSystem == "HUITAIZHANG" &&
        financialVerificationStatus != "VERIFIED"
    ) return ProfitSummaryResult(0.0, emptyList())
    return calculateOrderProfitSummary(items)
}
