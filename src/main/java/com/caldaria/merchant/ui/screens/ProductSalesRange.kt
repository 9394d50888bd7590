/*
 * Defines three sales time ranges whose labels come from appString calls that run once, when the
 * enum is first initialised.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private enum class ProductSalesRange(val label: String) {
    ALL(appString(R.string.delivery_all)),
    THIS_MONTH(appString(R.string.stats_period_month)),
    LAST_90_DAYS(appString(R.string.auto_l10n_bf9258e84ef6))
}
