/*
 * Draws a settings row that summarizes a subscription: a status icon, the plan name, a one-line
 * status message and a trailing chevron. All content comes from four MutableState holders given to
 * the private class, and reading their values during composition makes the row recompose when they
 * change. The status string picks the icon and colors, while the message line takes the first
 * matching case among expiry, a positive day count, a known end date and a generic fallback.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("NAMING_CONVENTION")
private class `-SubscriptionCardContent`(
    private val colors: AppColors,
    private val subscriptionStatus: MutableState<String>,
    private val subscriptionPlanName: MutableState<String?>,
    private val daysRemaining: MutableState<Int?>,
    private val subscriptionEndDate: MutableState<Long?>
) {
    /**
     * Declared with a ColumnScope receiver, so callers run it from inside a Column's content
     * lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon and tint use the same status cases; any value other than "active" or "expired",
            // including an empty string, gets the membership icon and the third tint.
            Icon(
                imageVector = when (subscriptionStatus.value) {
                    "active" -> Icons.Default.Verified
                    "expired" -> Icons.Default.Warning
                    else -> Icons.Default.CardMembership
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = when (subscriptionStatus.value) {
                    "active" -> Color(0xFF4CAF50)
                    "expired" -> Color(0xFFE53935)
                    else -> Color(0xFFFF9800)
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives this column all width left after the fixed-size icons and spacer,
            // which keeps the chevron at the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(

                    text = subscriptionPlanName.value ?: stringResource(R.string.settings_not_subscribed),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // Copying the state values into locals lets the null checks below smart-cast them,
                // which a property read through MutableState.value would not allow.
                val daysVal = daysRemaining.value
                val endDateVal = subscriptionEndDate.value
                Text(

                    text = when {
                        // Branch order matters: "expired" wins even when a positive day count
                        // exists, and a count of 0 or less falls through, so days 0 with an end
                        // date set shows the formatted date.
                        subscriptionStatus.value == "expired" -> stringResource(R.string.settings_expired)
                        daysVal != null && daysVal > 0 -> {
                            stringResource(R.string.settings_days_remaining, daysVal)
                        }
                        endDateVal != null -> {
                            // The Long is taken as epoch milliseconds by Date and printed as
                            // year-month-day in the default time zone.
                            val dateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                                .format(java.util.Date(endDateVal))
                            stringResource(R.string.settings_expire_date, dateStr)
                        }
                        else -> stringResource(R.string.settings_view_subscription)
                    },
                    color = when (subscriptionStatus.value) {
                        "active" -> Color(0xFF4CAF50)
                        "expired" -> Color(0xFFE53935)
                        else -> colors.textSecondary
                    },
                    fontSize = 12.sp
                )
            }
            // Decorative trailing chevron, also hidden from screen readers by the null
            // description.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textSecondary
            )
        }
    }
}
