/*
 * Shows a modal reminder about expired and soon-to-expire products, built from the two counts in
 * ProductExpiryReminderData. The composable first derives one accent colour pair and one summary
 * sentence from those counts. It then lays out an icon badge beside a title and body, a pill
 * holding the summary, and two actions. It keeps no state, so the caller decides when the dialog
 * appears and removes it from both callbacks.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * Both counts are read as non-negative. When both are zero, nothing is flagged as expired and the
 * warning styling is used.
 */
@Composable
fun ProductExpiryReminderDialog(
    data: ProductExpiryReminderData,
    onRemindLater: () -> Unit,
    onViewInventory: () -> Unit,
) {
    val colors = AppTheme.colors
    // Error styling as soon as anything has expired, warning styling otherwise.
    val hasExpired = data.expiredProductCount > 0
    val accent = if (hasExpired) colors.error else colors.warning
    val accentBackground = if (hasExpired) colors.errorBg else colors.warningBg

    // Picks the sentence by count. For example, 2 expired and 5 expiring use the combined string
    // with both numbers. 3 and 0 use the expired-only string. 0 and 4 use the expiring-only
    // string. 0 and 0 also fall to the expiring-only string, showing 0.
    val summary = when {
        data.expiredProductCount > 0 && data.expiringProductCount > 0 ->
            stringResource(
                R.string.product_expiry_reminder_both,
                data.expiredProductCount,
                data.expiringProductCount,
            )

        data.expiredProductCount > 0 ->
            stringResource(R.string.product_expiry_reminder_expired_only, data.expiredProductCount)

        else ->
            stringResource(R.string.product_expiry_reminder_expiring_only, data.expiringProductCount)
    }

    // A back press or outside tap is routed to onRemindLater, so the caller gets the same event as
    // from the outlined button.
    Dialog(onDismissRequest = onRemindLater) {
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
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A fixed 44dp circle tinted with the accent background, so the badge keeps
                    // its size whatever the text length.
                    Surface(
                        modifier = Modifier.size(44.dp),
                        shape = CircleShape,
                        color = accentBackground,
                        contentColor = accent,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = "!",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black,
                                color = accent,
                            )
                        }
                    }

                    // The weight lets this column take the width left after the 44dp badge and the
                    // 12dp gap, so a long body wraps instead of pushing the badge aside.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = stringResource(R.string.product_expiry_reminder_title),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = colors.textPrimary,
                        )
                        Text(
                            text = stringResource(R.string.product_expiry_reminder_body),
                            fontSize = 13.sp,
                            color = colors.textSecondary,
                            lineHeight = 19.sp,
                        )
                    }
                }

                // A 999dp radius is larger than half of any realistic pill height, which gives
                // fully rounded ends whatever height the summary wraps to.
                Surface(shape = RoundedCornerShape(999.dp), color = accentBackground) {
                    Text(
                        text = summary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                }

                // Both buttons get weight 1f, so they split the row equally after the 10dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Uses the same callback as dialog dismissal, so postponing never opens the
                    // inventory.
                    OutlinedButton(onClick = onRemindLater, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.product_expiry_reminder_later))
                    }
                    Button(onClick = onViewInventory, modifier = Modifier.weight(1f)) {
                        // The text colour is set explicitly to the theme's on-primary colour
                        // rather than left to the button's content colour.
                        Text(
                            text = stringResource(R.string.product_expiry_reminder_view),
                            color = colors.textOnPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
