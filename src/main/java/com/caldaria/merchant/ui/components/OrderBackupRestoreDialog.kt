/*
 * Runs order backup and restore from one dialog, with isWorking as the shared flag. While a job
 * runs, the flag shows a spinner, disables all three buttons and blocks dismissal. Each job calls
 * BackupManager on the IO dispatcher, then returns to the composition's scope to clear the flag
 * and report. Backup hands the resulting zip to a share chooser. Restore reads a zip the user
 * picks and, on success, calls onRestored before onDismiss.
 */
package com.caldaria.merchant.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs up every order (with delivery proofs) into a zip and offers it to share, or restores
 * orders from a zip the user picks. onRestored runs after a successful restore.
 */
@Composable
fun OrderBackupRestoreDialog(onDismiss: () -> Unit, onRestored: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember only, not saved across configuration changes, so a new composition starts
    // idle.
    var isWorking by remember { mutableStateOf(false) }

    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        isWorking = true
        scope.launch {
            // A new BackupManager is made for each job. The result's message is shown as a toast
            // whether the restore succeeded or not.
            val result = withContext(Dispatchers.IO) { BackupManager(context).restoreOrders(uri) }
            isWorking = false
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
            if (result.success) {
                // The caller refreshes first and then the dialog closes. On failure the dialog
                // stays open for another try.
                onRestored()
                onDismiss()
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!isWorking) onDismiss() },
        title = { Text("订单备份") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (isWorking) {
                    CircularProgressIndicator()
                }
                Button(
                    onClick = {
                        isWorking = true
                        scope.launch {
                            val uri = withContext(Dispatchers.IO) { BackupManager(context).backupOrders() }
                            isWorking = false
                            // backupOrders returning null is treated as a failed backup.
                            if (uri == null) {
                                Toast.makeText(context, "订单备份失败", Toast.LENGTH_SHORT).show()
                            } else {
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = "application/zip"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // Lets the app picked in the chooser read the content behind
                                    // the uri. Without this grant the receiver may be refused
                                    // access.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                context.startActivity(Intent.createChooser(share, null))
                            }
                        }
                    },
                    enabled = !isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("备份订单") }
                OutlinedButton(
                    onClick = { restoreLauncher.launch("application/zip") },
                    enabled = !isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("从备份恢复订单") }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !isWorking) { Text(stringResource(R.string.common_close)) }
        }
    )
}
