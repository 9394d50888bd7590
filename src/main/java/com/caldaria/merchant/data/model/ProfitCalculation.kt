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
    // A non-positive average counts as missing, so the product's cost price is used instead. An
    // unknown product gives a cost of 0.0, which makes the whole sale price profit.
    if (averageCost > 0.0) return averageCost
    return ProductRepository.getProduct(productId)?.costPrice ?: 0.0
}

fun calculateProfitLine(
    productId: String,
    productName: String,
    salePrice: Double,
    quantity: Double
): ProfitLineResult {
    // Products that were never stocked add 0.0 and are flagged, rather than being priced at their
    // cost price.
    if (!hasInboundHistory(productId)) {
        return ProfitLineResult(
            amount = 0.0,
            included = false,
            hint = "$productName${UNSTOCKED_PROFIT_HINT}"
        )
    }

    val unitCost = resolveUnitCost(productId)
    return ProfitLineResult(
        amount = (salePrice - unitCost) * quantity,
        included = true
    )
}

fun calculateOrderProfitSummary(items: List<OrderItem>): ProfitSummaryResult {
    // The linked set keeps first-seen order and lists a name once, even when several lines share
    // it.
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
