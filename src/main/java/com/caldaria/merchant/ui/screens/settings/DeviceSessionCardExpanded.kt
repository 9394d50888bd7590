/*
 * Renders the expanded part of a device session card: a divider, then first-login, last-active and
 * IP rows, then either up to six recent activities or a muted notice that history is pending. A
 * revoke button comes last, only for sessions that are neither current nor revoked. It is an
 * extension on AnimatedVisibilityScope, so it can only be called inside an animated-visibility
 * block. The button just calls onRevoke and leaves the revoke action to the caller.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.DeviceSessionItem

@Composable
fun AnimatedVisibilityScope.DeviceSessionCardExpanded(device: DeviceSessionItem, onRevoke: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        AuditDetailRow(stringResource(R.string.governance_first_login_label), formatFullTime(device.createdAt))
        AuditDetailRow(stringResource(R.string.governance_last_active), formatFullTime(device.lastActiveAt))
        // A null IP address shows the localized "not recorded" label instead of an empty value.
        AuditDetailRow(stringResource(R.string.governance_ip_address), device.ipAddress ?: stringResource(R.string.governance_not_recorded))

        // isLast is computed from the full list clamped to index 5. With nine activities,
        // lastIndex 8 becomes 5, so the sixth row is marked. With three, index 2 is marked.
        if (device.recentActivities.isNotEmpty()) {
            Text(stringResource(R.string.governance_recent_activity), fontWeight = FontWeight.SemiBold)
            // At most six activities are shown; the last visible one is marked as last
            device.recentActivities.take(6).forEachIndexed { index, activity ->
                DeviceActivityRow(activity = activity, isLast = index == (device.recentActivities.lastIndex.coerceAtMost(5)))
            }
        } else {
            // An empty activity list shows this note instead of the section heading.
            Text(
                stringResource(R.string.governance_activity_history_pending),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The current session and sessions that are already revoked get no revoke button, so
        // neither can be revoked from this card.
        if (!device.isCurrent && !device.isRevoked) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            OutlinedButton(
                onClick = onRevoke,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Text(stringResource(R.string.governance_revoke_this_device))
            }
        }
    }
}
