/*
 * Carries the plan id and payment method used to create a payment.
 */
package com.caldaria.merchant.data.model

data class CreatePaymentRequest(
    val planId: String,
    val paymentMethod: String,
)
