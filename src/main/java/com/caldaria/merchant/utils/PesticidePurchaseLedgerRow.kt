/*
 * Holds one purchase ledger line. Dates are Long values, and expiryDate is nullable, so a row may
 * have no expiry.
 */
package com.caldaria.merchant.utils

/**
 * The whole-number quantity is read together with the unit string.
 */
data class PesticidePurchaseLedgerRow(
    val purchaseDate: Long,
    val documentNumber: String,
    val supplierName: String,
    val supplierPhone: String,
    val productName: String,
    val brand: String,
    val registrationNumber: String,
    val productionLicenseNumber: String,
    val specification: String,
    val unit: String,
    val quantity: Int,
    val manufacturer: String,
    val productionDateOrLot: String,
    val expiryDate: Long?,
    val traceCode: String,
    val warehouseName: String,
    val operatorName: String,
    val note: String,
    val productId: String
)
