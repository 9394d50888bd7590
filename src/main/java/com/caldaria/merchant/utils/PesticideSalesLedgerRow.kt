/*
 * Holds one pesticide sale as a flat immutable record, with buyer, product and regulatory fields
 * all kept as plain strings.
 */
package com.caldaria.merchant.utils

/**
 * Being a data class, two rows with equal fields compare equal, and copy() gives changed rows. The
 * quantity is a Double, so it can hold fractional amounts.
 */
data class PesticideSalesLedgerRow(
    val saleDate: Long,
    val orderNumber: String,
    val businessType: String,
    val buyerName: String,
    val buyerPhone: String,
    val buyerAddress: String,
    val purchasePurpose: String,
    val identityOrLicenseNumber: String,
    val productName: String,
    val brand: String,
    val registrationNumber: String,
    val productionLicenseNumber: String,
    val specification: String,
    val unit: String,
    val quantity: Double,
    val manufacturer: String,
    val applicationScope: String,
    val formulation: String,
    val toxicity: String,
    val traceCode: String,
    val note: String,
    val productId: String
)
