/*
 * Describes one draft line: its source name, nullable specification, unit, quantity, price and
 * amount, an optional matched Product with an integer score, and candidate products that default
 * to an empty list.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Product

data class AiResolvedOrderLine(
    val sourceName: String,
    val specification: String?,
    val unit: String?,
    val quantity: Double?,
    val price: Double?,
    val amount: Double?,
    val remark: String?,
    val resolutionHint: String?,
    val matchedProduct: Product?,
    val matchScore: Int,
    val candidateProducts: List<AiProductCandidate> = emptyList()
)
