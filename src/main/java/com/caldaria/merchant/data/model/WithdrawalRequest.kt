/*
 * Holds one withdrawal request: amount, payout account and review outcome. The status defaults to
 * "pending", and the reviewer, note, review time and payment time stay null until set.
 */
package com.caldaria.merchant.data.model

data class WithdrawalRequest(
    val id: String,
    val userId: String,
    val shopId: String,
    val amount: Double,
    val accountType: String,
    val accountName: String,
    val accountNo: String,
    val status: String = "pending",
    val reviewerId: String? = null,
    val reviewNote: String? = null,
    val requestedAt: Long = 0L,
    val reviewedAt: Long? = null,
    val paidAt: Long? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
