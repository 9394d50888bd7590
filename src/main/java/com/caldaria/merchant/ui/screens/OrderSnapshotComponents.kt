/*
 * Shows an order's saved snapshots in a scrollable dialog, newest version first, and each row's
 * print, PDF and share buttons hand that snapshot to a caller callback. The dialog keeps no state
 * of its own beyond a remembered date formatter. Creating, dismissing and every per-snapshot
 * action are carried out by the caller through the lambdas passed in.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderSnapshot
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The order's saved versions, newest first, each with print, save-as-PDF and share; the button at
 * the bottom saves the current order as a new version.
 */
@Composable
internal fun OrderSnapshotsDialog(
    order: Order,
    onDismiss: () -> Unit,
    onCreate: () -> Unit,
    onPrint: (OrderSnapshot) -> Unit,
    onSavePdf: (OrderSnapshot) -> Unit,
    onShare: (OrderSnapshot) -> Unit
) {
    val colors = AppTheme.colors
    // Remembered so one formatter is reused across recompositions; it gives minute precision in
    // the device locale read at first composition.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // Tapping outside, the back gesture and the icon button in dismissButton all end in onDismiss.
    // The print, PDF and share buttons never close the dialog themselves.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsOrderSnapshotComponentsKt.`lambda-1`,
        title = { Text(stringResource(R.string.order_snapshot_title)) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The list is sorted again on every recomposition, so versions 1, 3, 2 display as
                // 3, 2, 1. Rows are keyed by snapshot id, which must be unique within
                // order.snapshots or LazyColumn throws. Keying also keeps each row's identity when
                // a new version appears at the top.
                items(order.snapshots.sortedByDescending { it.version }, key = { it.id }) { snapshot ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The reason is shown as stored, so an empty reason leaves the line ending
                        // in the separator.
                        Text("V${snapshot.version} · ${snapshot.reason}", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                        // createdAt is read as epoch milliseconds. Blank parts are filtered out
                        // before joining, so a blank operatorName gives just the time with no
                        // trailing separator.
                        Text(
                            listOf(dateFormat.format(Date(snapshot.createdAt)), snapshot.operatorName)
                                .filter { it.isNotBlank() }
                                .joinToString(" · "),
                            color = colors.textSecondary,
                            fontSize = 12.sp
                        )
                        // Each lambda captures its own row's snapshot, so the callbacks receive
                        // the version that was tapped, not the newest one.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { onPrint(snapshot) }) { Text("打印") }
                            TextButton(onClick = { onSavePdf(snapshot) }) { Text("PDF") }
                            TextButton(onClick = { onShare(snapshot) }) { Text(stringResource(R.string.ziv_share)) }
                        }
                        // Drawn after every row, including the last.
                        HorizontalDivider(color = colors.divider)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onCreate, shape = RoundedCornerShape(20.dp), content = ComposableSingletonsOrderSnapshotComponentsKt.`lambda-3`)
        },
        dismissButton = {
            IconButton(onClick = onDismiss, content = ComposableSingletonsOrderSnapshotComponentsKt.`lambda-2`)
        }
    )
}
