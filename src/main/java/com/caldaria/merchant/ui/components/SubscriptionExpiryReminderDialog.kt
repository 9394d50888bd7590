package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Owner-only reminder that the shop's plan is about to run out or has run out, offering a later
 * reminder or the plans.
 */
@Composable
fun SubscriptionExpiryReminderDialog(
    status: SubscriptionStatusResponse,
    onDismiss: () -> Unit,
    onSubscribe: () -> Unit,
) {
    val colors = AppTheme.colors
    val days = status.daysRemaining
    val accent = if (status.isExpired || (days != null && days <= 3)) colors.error else colors.warning
    val accentBackground = if (status.isExpired || (days != null && days <= 3)) colors.errorBg else colors.warningBg
    val title = when {
        status.isExpired -> stringResource(R.string.subscription_reminder_expired_title)
        days == 0 -> stringResource(R.string.subscription_reminder_today_title)
        else -> stringResource(R.string.subscription_reminder_soon_title)
    }
    val badge = when {
        status.isExpired -> stringResource(R.string.subscription_reminder_expired_badge)
        days != null -> stringResource(R.string.subscription_reminder_days_badge, days)
        else -> stringResource(R.string.subscription_reminder_soon_badge)
    }
    val message = when {
        status.isExpired -> stringResource(R.string.subscription_reminder_expired_message)
        days != null && days <= 3 -> stringResource(R.string.subscription_reminder_urgent_message)
        else -> stringResource(R.string.subscription_reminder_early_message)
    }
    val endDate = status.subscription?.endDate

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = colors.cardBackground,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                Surface(shape = RoundedCornerShape(999.dp), color = accentBackground) {
                    Text(
                        text = badge,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(text = message, fontSize = 14.sp, color = colors.textSecondary, lineHeight = 20.sp)
                if (endDate != null) {
                    Text(
                        text = stringResource(
                            R.string.subscription_reminder_expiry_date,
                            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(endDate))
                        ),
                        fontSize = 13.sp,
                        color = colors.textSecondary,
                    )
                }
                Text(
                    text = stringResource(R.string.subscription_reminder_data_safe),
                    fontSize = 12.sp,
                    color = colors.textTertiary,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.subscription_reminder_later))
                    }
                    Button(onClick = onSubscribe, modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.subscription_reminder_view_plans),
                            color = colors.textOnPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
