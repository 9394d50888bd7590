/*
 * Computes gross profit per sale line, per list of order items, and per Order. A line counts only
 * when the product has purchase batches. Its unit cost is the batch average, falling back to the
 * product's costPrice and then 0.0. The summary sums line amounts and collects the names of
 * excluded lines. The Order extensions short-circuit to zero for unverified HUITAIZHANG orders.
 */
package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.PurchaseBatchRepository

private const val UNSTOCKED_PROFIT_HINT = "未入库，入库后可计算利润"

private fun hasInboundHistory(productId: String): Boolean {
    return PurchaseBatchRepository.getBatchesByProductId(productId).isNotEmpty()
}

/**
 * 读取平均采购成本；缺少成本时回退到商品成本价。
 */
private fun resolveUnitCost(productId: String): Double {
    val averageCost = PurchaseBatchRepository.getAverageCostByProductId(productId)
    // An average of zero or less is treated as missing cost rather than a genuine free purchase.
    if (averageCost > 0.0) return averageCost
    // With no product and no cost, unit cost is 0.0, so profit equals the full sale price times
    // quantity.
    return ProductRepository.getProduct(productId)?.costPrice ?: 0.0
}

fun calculateProfitLine(
    productId: String,
    productName: String,
    salePrice: Double,
    quantity: Double
): ProfitLineResult {
    // Unstocked lines return amount 0.0, so adding them to a total changes nothing.
    if (!hasInboundHistory(productId)) {
        return ProfitLineResult(
            amount = 0.0,
            included = false,
            hint = "$productName${UNSTOCKED_PROFIT_HINT}"
        )
    }

    val unitCost = resolveUnitCost(productId)
    // Example: salePrice 12.0, unitCost 8.0 and quantity 3.0 give 12.0; a sale below cost yields a
    // negative amount.
    return ProfitLineResult(
        amount = (salePrice - unitCost) * quantity,
        included = true
    )
}

fun calculateOrderProfitSummary(items: List<OrderItem>): ProfitSummaryResult {
    // The linked set keeps each name once, in the order it first appears, even if several items
    // share a product.
    val unavailableProductNames = linkedSetOf<String>()
    val totalProfit = items.fold(0.0) { total, item ->
        val lineResult = calculateProfitLine(
            productId = item.productId,
            productName = item.productName,
            salePrice = item.price,
            quantity = item.quantity
        )
        if (!lineResult.included) {
            unavailableProductNames.add(item.productName)
        }
        total + lineResult.amount
    }

    return ProfitSummaryResult(
        totalProfit = totalProfit,
        unavailableProductNames = unavailableProductNames.toList()
    )
}

fun calculateCartProfitLine(
    product: Product,
    salePrice: Double,
    quantity: Int
): ProfitLineResult {
    return calculateProfitLine(
        productId = product.id,
        productName = product.getDisplayName(),
        salePrice = salePrice,
        quantity = quantity.toDouble()
    )
}

/** 该订单的毛利总额；HUITAIZHANG 来源且财务核定未 VERIFIED 时不计入毛利。 */
fun Order.calculateProfit(): Double {
    if (sourceSystem == "HUITAIZHANG" &&
        financialVerificationStatus != "VERIFIED"
    ) return 0.0
    return calculateOrderProfitSummary(items).totalProfit
}

/** 明细维度毛利汇总；HUITAIZHANG 未核定时返回总额 0、空明细。 */
fun Order.calculateProfitSummary(): ProfitSummaryResult {
    if (sourceSystem == "HUITAIZHANG" &&
        financialVerificationStatus != "VERIFIED"
    ) return ProfitSummaryResult(0.0, emptyList())
    return calculateOrderProfitSummary(items)
}
