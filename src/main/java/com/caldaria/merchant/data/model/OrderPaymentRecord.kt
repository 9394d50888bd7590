package com.caldaria.merchant.data.model

import java.util.UUID

/**
 * Omitting id gives each record a fresh random UUID. updatedAt defaults to createdAt.
 */
data class OrderPaymentRecord(
    val id: String = UUID.randomUUID().toString(),
    val orderId: String,
    val type: OrderPaymentType = OrderPaymentType.RECEIPT,
    val amount: Double,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val occurredAt: Long = System.currentTimeMillis(),
    val note: String = "",
    val proofUrl: String? = null,
    val operatorId: String? = null,
    val operatorName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val isDeleted: Boolean = false
)
