/*
 * Pairs a Product with an integer score and an optional reason.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Product

data class AiProductCandidate(
    val product: Product,
    val score: Int,
    val reason: String?
)
