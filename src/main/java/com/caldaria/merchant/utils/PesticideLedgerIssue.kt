/*
 * Describes one ledger issue as six strings, including the missing fields and a suggestion.
 */
package com.caldaria.merchant.utils

data class PesticideLedgerIssue(
    val level: String,
    val source: String,
    val documentNumber: String,
    val productName: String,
    val missingFields: String,
    val suggestion: String
)
