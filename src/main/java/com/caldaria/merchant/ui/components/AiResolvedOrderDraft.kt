/*
 * Carries one order draft: nullable customer name, phone and address, an optional matched
 * Customer, its lines, total, date text and time, note, and the source text or image URL.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Customer

data class AiResolvedOrderDraft(
    val customerName: String?,
    val customerPhone: String?,
    val customerAddress: String?,
    val matchedCustomer: Customer?,
    val items: List<AiResolvedOrderLine>,
    val totalAmount: Double?,
    val orderDateText: String?,
    val orderTimeMillis: Long?,
    val note: String?,
    val sourceText: String?,
    val sourceImageUrl: String?
)
