package com.caldaria.merchant.utils

/** 票据年度起始日。默认 9 月 15 日。 */
data class ReceiptYearSettings(
    val startMonth: Int = 9,
    val startDay: Int = 15
)
