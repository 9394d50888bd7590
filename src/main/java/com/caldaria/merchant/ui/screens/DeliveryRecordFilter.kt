/*
 * Names the date ranges for filtering delivery records, each with a display label.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal enum class DeliveryRecordFilter(val label: String) {
    /**
     * Labels are computed once, when the enum is initialized; only these first three come from
     * string resources.
     */
    ALL(appString(R.string.delivery_all)),
    TODAY(appString(R.string.auto_l10n_17e83cc25e22)),
    SEVEN_DAYS(appString(R.string.auto_l10n_42cb91db29c9)),
    THIRTY_DAYS("近30天"),
    SIX_MONTHS("近6个月"),
    THIS_YEAR("今年"),
    LAST_YEAR("去年"),
    CUSTOM("自定义")
}
