/*
 * Renders the body of the orders time-filter dialog. All of its state lives in MutableState
 * holders owned by the caller, which it reads and writes directly. A preset row sets a mode from 0
 * to 3, clears the committed custom dates and closes the dialog. The custom-range buttons only
 * raise flags that open the start or end picker. The confirm button copies the temporary dates
 * into the committed ones, sets mode 4 and closes the dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

import java.text.SimpleDateFormat

/** 订单时间筛选弹窗主内容。 */
@Composable
internal fun OrdersTimeFilterContent(
    colors: AppColors,
    showTimeFilterDialog: MutableState<Boolean>,
    customStartDate: MutableState<Long?>,
    customEndDate: MutableState<Long?>,
    timeFilterMode: MutableState<Int>,
    showCustomStartPicker: MutableState<Boolean>,
    tempStartDate: MutableState<Long?>,
    timeFilterDateFormat: SimpleDateFormat,
    showCustomEndPicker: MutableState<Boolean>,
    tempEndDate: MutableState<Long?>,
) {
    // The outer column stacks the gradient header above the scrollable-free body, with no modifier
    // of its own, so the caller's dialog container controls its width.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 渐变标题栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(listOf(colors.gradientEnd, colors.gradientStart)),
                    RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
                )
                .padding(horizontal = 20.dp, vertical = 20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The caption and title stack on the Box's TopStart side, while the close button
            // positions itself with its own CenterEnd alignment.
            Column {
                Text("TIME FILTER", color = Color.White.copy(0.7f), fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Spacer(Modifier.height(2.dp))
                Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_17c7c15c4103), color = Color.White, fontWeight = FontWeight.Black, letterSpacing = 1.sp, style = MaterialTheme.typography.titleLarge)
            }
            // Closing only hides the dialog. It leaves timeFilterMode and every date untouched, so
            // dismissing it keeps whatever filter was already applied.
            IconButton(
                onClick = { showTimeFilterDialog.value = false },
                modifier = Modifier.align(Alignment.CenterEnd).background(Color.White.copy(0.2f), RoundedCornerShape(12.dp)).size(36.dp)
            ) { OrdersScreenCloseIcon() }
        }
        // Quick preset list
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each entry is a Triple of mode number, label and icon, destructured in forEach. Mode
            // 4 is never listed here because only the confirm button sets it, so after a custom
            // range is applied no preset row shows as selected.
            listOf(
                Triple(0, "全部订单", Icons.Default.AllInclusive),
                Triple(1, "今天", Icons.Default.Today),
                Triple(2, "本周", Icons.Default.DateRange),
                Triple(3, com.caldaria.merchant.utils.appString(R.string.stats_period_month), Icons.Default.CalendarMonth)
            ).forEach { (mode, label, icon) ->
                val selected = timeFilterMode.value == mode
                // Presets apply at once, with no confirm step. Clearing customStartDate and
                // customEndDate keeps an old committed range from staying set alongside a preset
                // mode. tempStartDate and tempEndDate are not cleared, so the custom buttons still
                // show the previously picked dates when the dialog is reopened.
                Surface(
                    onClick = {
                        timeFilterMode.value = mode
                        customStartDate.value = null
                        customEndDate.value = null
                        showTimeFilterDialog.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = if (selected) colors.primary.copy(alpha = 0.1f) else colors.surfaceBackground,
                    border = if (selected) BorderStroke(1.5.dp, colors.primary) else null
                ) {
                    // The row draws only the content. Selection styling comes from the enclosing
                    // Surface's color and border.
                    OrdersTimeFilterRow(mode, selected, colors, icon, label)
                }
            }
            // The divider and caption separate the one-tap presets from the custom range, which
            // needs an explicit confirm.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = colors.divider)
            Text("CUSTOM RANGE", color = colors.textTertiary, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This only sets the flag for the start picker. Whatever writes tempStartDate
                // lives outside this function; this composable just reads it for the label.
                OutlinedButton(
                    onClick = { showCustomStartPicker.value = true },
                    modifier = Modifier.weight(1f).height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textPrimary),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) { OrdersTimeFilterDateLabel(tempStartDate, timeFilterDateFormat) }
                // A short localized string sits between the two weighted buttons. Because it has
                // no weight, the two buttons split the remaining width equally.
                Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_43401e739ef4), color = colors.textSecondary, fontSize = 12.sp)
                OutlinedButton(
                    onClick = { showCustomEndPicker.value = true },
                    modifier = Modifier.weight(1f).height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textPrimary),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) { OrdersTimeFilterDateLabel(tempEndDate, timeFilterDateFormat) }
            }
            // The button is enabled when either temporary date is set, so a one-sided range can be
            // committed. For example, a start date with no end date yields customStartDate set,
            // customEndDate null and timeFilterMode 4. The temporary values are copied rather than
            // shared, so later picker changes do not alter the committed range until confirm is
            // pressed again.
            Button(
                onClick = {
                    customStartDate.value = tempStartDate.value
                    customEndDate.value = tempEndDate.value
                    timeFilterMode.value = 4
                    showTimeFilterDialog.value = false
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                enabled = tempStartDate.value != null || tempEndDate.value != null
            ) { Text("确定") }
        }
    }
}
