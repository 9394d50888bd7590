/*
 * Carries one order's numbered place among a customer's orders in one receipt year.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.R
import java.time.LocalDate

data class ReceiptSequenceInfo(
    val receiptYear: Int,
    val sequence: Int,
    val total: Int,
    val periodStart: LocalDate,
    val periodEndInclusive: LocalDate
) {
    fun getLabel(): String {
        val label = appString(R.string.auto_l10n_09a67c66e13d, receiptYear, sequence)
        // A blank localized result falls back to a built-in label.
        return label.ifBlank { "${receiptYear}票据 · 第${sequence}张" }
    }
}
