/*
 * Draws a small calendar icon and then the pending custom start date, as the content of a
 * row-scoped slot. The date text is read from shared mutable state during composition, so the
 * label follows any later change to that state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

private class CustomStartDateLabel(
    private val tempStartDate: MutableState<Long?>,
    private val timeFilterDateFormat: SimpleDateFormat,
) : @Composable RowScope.() -> Unit {
  @Composable override fun invoke(scope: RowScope) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_calendar),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
    )
    Spacer(Modifier.width(4.dp))
    // A null start date shows a fallback string resource. A set value is epoch millis, formatted
    // with the supplied formatter's own pattern and time zone.
    Text(
        text =
            tempStartDate.value?.let { timeFilterDateFormat.format(Date(it)) }
                ?: appString(R.string.auto_l10n_1f2919689118),
        fontSize = 12.sp,
    )
  }
}
