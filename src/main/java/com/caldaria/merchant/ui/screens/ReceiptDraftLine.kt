/*
 * Editable receipt line kept as raw text; each instance gets a random UUID id unless one is
 * passed.
 */
package com.caldaria.merchant.ui.screens

import java.util.UUID

data class ReceiptDraftLine(
    val id: String = UUID.randomUUID().toString(),
    val productName: String,
    val specification: String = "",
    val unit: String = "",
    val quantityText: String = "",
    val priceText: String = "",
    val amountText: String = ""
)
