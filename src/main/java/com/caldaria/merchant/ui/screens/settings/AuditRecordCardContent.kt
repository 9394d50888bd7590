/*
 * Renders one audit record as a navigation card showing the action, the entity, and the formatted
 * time. It includes a detail section that animates open when expanded is true. The caller decides
 * expansion and handles clicks through onClick.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.AuditLogItem

@Composable
fun AuditRecordCard(item: AuditLogItem, expanded: Boolean, onClick: () -> Unit) {
    // If entityName is blank, the subtitle falls back to the first 8 characters of the id. An id
    // shorter than 8 characters is shown whole.
    SettingsNavigationCard(
        icon = { Icon(Icons.Default.Security, null, tint = MaterialTheme.colorScheme.error) },
        title = item.action,
        subtitle = "${entityLabel(item.entityType)} · ${item.entityName.ifBlank { item.id.take(8) }}",
        value = formatDate(item.occurredAt),
        onClick = onClick,
        accentColor = MaterialTheme.colorScheme.error,
    ) {
        // Expanding and fading run together, so the card grows smoothly instead of the details
        // popping in.
        AnimatedVisibility(expanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))
                AuditDetailRow(stringResource(R.string.governance_business_object), "${entityLabel(item.entityType)} · ${item.entityName.ifBlank { item.id.take(8) }}")
                // listOfNotNull drops a missing deviceName or platform before joining. If both are
                // null, the joined text is empty and the not-recorded label is shown. An empty but
                // non-null value still stays in the list and leaves a stray separator.
                AuditDetailRow(
                    stringResource(R.string.governance_operation_device),
                    listOfNotNull(item.deviceName, item.platform).joinToString(" · ").ifBlank { stringResource(R.string.governance_device_not_recorded) },
                )
                AuditDetailRow(stringResource(R.string.governance_operation_result), stringResource(R.string.governance_operation_success))
                Text(
                    text = stringResource(R.string.governance_log_trace_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
