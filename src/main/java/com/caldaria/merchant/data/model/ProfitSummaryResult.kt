/*
 * Holds an order's profit total and the names of unstocked products. unavailableHint joins the
 * names and appends a suffix, so ["A","B"] gives "A、B未入库，入库后可计算利润". It returns null when the list
 * is empty.
 */
package com.caldaria.merchant.data.model

/**
 * 订单利润汇总。
 * 只汇总可计算利润的明细，并列出未入库的商品。
 */
data class ProfitSummaryResult(
    val totalProfit: Double,
    val unavailableProductNames: List<String>
) {
    val hasUnavailableProducts: Boolean get() = unavailableProductNames.isNotEmpty()

    val unavailableHint: String?
        get() = if (hasUnavailableProducts) {
            unavailableProductNames.joinToString(
                separator = "、",
                postfix = "未入库，入库后可计算利润"
            )
        } else {
            null
        }
}
