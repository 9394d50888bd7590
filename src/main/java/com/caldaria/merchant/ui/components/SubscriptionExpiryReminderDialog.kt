/*
 * Builds an expiry notice from a subscription status. The title says the plan has ended or is
 * ending soon, and the body adds the days left and the end date when they are known, followed by a
 * fixed warning. Subscribe and dismiss go straight to the caller's callbacks.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tells the owner that the plan (or trial) ends soon or has ended, with the days left and the end
 * date, and offers the way to subscribe.
 */
@Composable
fun SubscriptionExpiryReminderDialog(
    status: SubscriptionStatusResponse,
    onDismiss: () -> Unit,
    onSubscribe: () -> Unit
) {
    // A null or blank plan name falls back to a generic plan label.
    val planName = status.plan?.displayName?.takeIf { it.isNotBlank() } ?: "当前套餐"
    // endDate is read as epoch milliseconds and formatted with the China locale. A missing end
    // date drops the date line.
    val endDate = status.subscription?.endDate?.let {
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(it))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (status.isExpired) "${planName}已到期" else "${planName}即将到期") },
        text = {
            Column {
                val days = status.daysRemaining
                // Days left appear only while the plan has not expired, and only when the count is
                // known.
                if (!status.isExpired && days != null) Text("剩余 $days 天")
                if (endDate != null) Text("到期日期：$endDate")
                Text("到期后部分功能将受限，请及时续费。")
            }
        },
        confirmButton = { Button(onClick = onSubscribe) { Text("立即订阅") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后提醒") } }
    )
}
