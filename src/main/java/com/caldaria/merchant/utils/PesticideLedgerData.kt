/*
 * Groups a ledger's purchase and sales rows with their products and detected issues.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.Product

data class PesticideLedgerData(
    val purchases: List<PesticidePurchaseLedgerRow>,
    val sales: List<PesticideSalesLedgerRow>,
    val products: List<Product>,
    val issues: List<PesticideLedgerIssue>
)
