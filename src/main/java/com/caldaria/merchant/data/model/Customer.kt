/*
 * Immutable customer record; the VIP level is kept among its tags, and deletion is a flag rather
 * than removal.
 */
package com.caldaria.merchant.data.model

data class Customer(
    val id: String,
    val name: String,
    val phone: String,
    val address: String,
    val type: String = "零售户",
    val notes: String = "",
    val hasDebt: Boolean = false,
    val orderIds: List<String> = emptyList(),
    val avatarUrl: String? = null,
    val tags: List<String> = emptyList(),
    val shopId: String? = null,
    val userId: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val idCardNumber: String = "",
)
