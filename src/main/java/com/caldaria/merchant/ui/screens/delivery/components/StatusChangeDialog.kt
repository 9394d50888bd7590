/*
 * A radio list of every DeliveryStatus value, each with its name and a short hint. The selection
 * lives in local state seeded from currentStatus. The confirm button reports the selection to the
 * caller only once it differs. Any status can be picked from any other, since this dialog applies
 * no transition rules.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus

/**
 * Lets the user pick a delivery status for a batch, starting from its current one. Confirm hands
 * the picked status to onConfirm; it is enabled only when the status changed.
 */
@Composable
fun StatusChangeDialog(
    currentStatus: DeliveryStatus,
    onConfirm: (DeliveryStatus) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on currentStatus, so if the caller passes a new current status, the selection resets
    // to it. Otherwise the selection survives recomposition.
    var selectedStatus by remember(currentStatus) { mutableStateOf(currentStatus) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.delivery_status_selection_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Enum declaration order sets the row order. The current status is listed too, and
                // choosing it again just disables confirm.
                DeliveryStatus.values().forEach { status ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = selectedStatus == status, onClick = { selectedStatus = status }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row and the radio button both write the same state, so tapping
                        // either one selects the status.
                        RadioButton(selected = selectedStatus == status, onClick = { selectedStatus = status })
                        Column {
                            Text(status.displayName)
                            Text(
                                stringResource(
                                    when (status) {
                                        DeliveryStatus.PENDING -> R.string.delivery_status_hint_pending
                                        DeliveryStatus.IN_PROGRESS -> R.string.delivery_status_hint_in_progress
                                        DeliveryStatus.DELIVERED -> R.string.delivery_status_hint_delivered
                                        DeliveryStatus.CANCELLED -> R.string.delivery_status_hint_cancelled
                                    }
                                ),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(selectedStatus) }, enabled = selectedStatus != currentStatus) {
                // Confirm only calls onConfirm and does not dismiss anything itself. Closing the
                // dialog is up to the caller.
                Text(stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        }
    )
}
