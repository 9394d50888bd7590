/*
 * Carries four row counts for one ledger export: purchases, sales, inventory and issues.
 */
package com.caldaria.merchant.utils

data class PesticideLedgerExportResult(
    val purchaseRows: Int,
    val salesRows: Int,
    val inventoryRows: Int,
    val issueRows: Int
)
