/*
 * Marks whether an order payment records money received or money refunded.
 */
package com.caldaria.merchant.data.model

enum class OrderPaymentType { RECEIPT, REFUND }
