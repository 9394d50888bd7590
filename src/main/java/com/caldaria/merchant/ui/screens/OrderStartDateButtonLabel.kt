/*
 * Composable row content that labels the order start-date button with the chosen start date,
 * formatted by the shared SimpleDateFormat. The date is read from a MutableState during
 * composition, so the label recomposes when the date is picked or cleared.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

class OrderStartDateButtonLabel(
    private val orderStartDate: MutableState<Long?>,
    private val orderDateFormat: SimpleDateFormat,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A null start date shows a fallback string from app resources; otherwise the
        // epoch-millisecond value is wrapped in a Date and formatted.
        Text(
            orderStartDate.value?.let { orderDateFormat.format(Date(it)) } ?: appString(R.string.auto_l10n_1f2919689118),
            fontSize = 11.sp
        )
    }
}
