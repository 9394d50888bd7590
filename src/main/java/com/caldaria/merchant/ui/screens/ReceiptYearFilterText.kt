/*
 * Shows an 11sp label that formats the period's receipt year into a localized string through
 * appString.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.ReceiptYearPeriod
import com.caldaria.merchant.utils.appString

private class ReceiptYearFilterText(private val currentReceiptPeriod: ReceiptYearPeriod) {
    @Composable
    operator fun invoke() {
        // Label for the receipt-year filter
        Text(
        appString(R.string.customer_receipt_year_filter, currentReceiptPeriod.receiptYear),
        fontSize = 11.sp
    )
    }
}
