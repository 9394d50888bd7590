package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.caldaria.merchant.data.sync.SmartSyncEngine

/**
 * Outcome of the last sync: its message, how many records were synced and how many conflicts
 * were met. Nothing shows without a result.
 */
@Composable
fun SyncStatusDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    syncResult: SmartSyncEngine.SyncResult?
) {
    if (!show || syncResult == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (syncResult.success) "同步成功" else "同步失败") },
        text = {
            Column {
                Text(syncResult.message)
                if (syncResult.success) Text("已同步 ${syncResult.syncedCount} 条")
                if (syncResult.conflictCount > 0) Text("冲突 ${syncResult.conflictCount} 条")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("确定") } }
    )
}
