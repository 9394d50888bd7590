/*
 * Draws the label of the end-date button inside a Row: a 14 dp calendar icon, a 4 dp gap, then
 * either the chosen end date or a placeholder text at 12 sp.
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat
import java.util.Date

/** 结束日期按钮的内容：日历图标与所选结束日期，未选择时显示占位文案。 */
@Composable
fun RowScope.OrdersScreenDateRowContent(
    tempEndDateDelegate: MutableState<Long?>,
    timeFilterDateFormat: SimpleDateFormat
) {
    Icon(painter = hejiPainter(R.drawable.heji_utility_calendar), contentDescription = null, modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(4.dp))
    // Reading the state through a delegate here makes this composable recompose whenever the
    // temporary end date changes.
    val tempEndDate by tempEndDateDelegate
    // The value is taken as epoch milliseconds and formatted with the caller's pattern; null shows
    // the placeholder string instead.
    Text(
        tempEndDate?.let { timeFilterDateFormat.format(Date(it)) } ?: appString(R.string.auto_l10n_f4b9b2b5de8a),
        fontSize = 12.sp
    )
}
