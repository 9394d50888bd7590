/*
 * Time spans that statistics can be grouped by, from week to year.
 */
package com.caldaria.merchant.data.model

// ===== 统计时间段 =====
enum class StatPeriod {
    WEEK,
    MONTH,
    QUARTER,
    YEAR
}
