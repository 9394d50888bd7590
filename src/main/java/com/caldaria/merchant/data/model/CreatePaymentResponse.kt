/*
 * Holds a payment-creation result: a required success flag plus optional fields, each defaulting
 * to null, so a response can omit any it does not set.
 */
package com.caldaria.merchant.data.model

data class CreatePaymentResponse(
    val success: Boolean,
    val paymentId: String? = null,
    val outTradeNo: String? = null,
    val qrCodeUrl: String? = null,
    val prepayId: String? = null,
    val appId: String? = null,
    val partnerId: String? = null,
    val packageValue: String? = null,
    val nonceStr: String? = null,
    val timeStamp: String? = null,
    val sign: String? = null,
    val orderString: String? = null,
    val payUrl: String? = null,
    val message: String? = null,
)
