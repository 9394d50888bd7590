/*
 * Renders the full-backup section of a settings screen: a title, a description, two buttons that
 * create backups and a row of two buttons that start a restore. The composable keeps no state of
 * its own. It reads and writes the MutableState holders its caller passes in, and the caller
 * renders the dialogs those holders drive. The file-based buttons hand off to activity result
 * launchers. The local buttons run BackupRestoreManager calls in the supplied coroutine scope and
 * then raise a dialog flag. isCreatingBackup enables or disables both create buttons, and
 * isRestoringBackup does the same for both restore buttons.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import com.caldaria.merchant.utils.BackupRestoreManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SettingsBackupColumnContent(
    colors: AppColors,
    isDarkTheme: Boolean,
    isCreatingBackup: MutableState<Boolean>,
    createBackupLauncher: ManagedActivityResultLauncher<String, Uri>,
    scope: CoroutineScope,
    backupManager: BackupRestoreManager,
    context: Context,
    dialogMessage: MutableState<String>,
    showDialog: MutableState<Boolean>,
    isRestoringBackup: MutableState<Boolean>,
    restoreFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri>,
    isLoadingBackups: MutableState<Boolean>,
    backupFiles: MutableState<List<File>>,
    showBackupListDialog: MutableState<Boolean>,
) {
    // The 16 dp padding wraps the whole section, and the inner column below adds 12 dp between the
    // buttons.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.settings_full_backup), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(stringResource(R.string.settings_full_backup_desc), color = colors.textSecondary, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(16.dp))

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // This button builds a suggested file name and passes it as the launcher's input. The
            // chosen Uri goes to whatever callback the launcher was registered with, so nothing
            // here writes the backup itself.
            Button(
                onClick = {
                    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    createBackupLauncher.launch("CaldaRia_Backup_$timestamp.bak")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCreatingBackup.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.infoBg, contentColor = colors.info),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) {
                // While the flag is true, a 20 dp spinner replaces the icon and label. The button
                // is also disabled by the same flag, so repeated taps cannot start a second
                // launch.
                if (isCreatingBackup.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.info, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Download, null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.settings_create_backup_file), fontWeight = FontWeight.Bold)
                }
            }

            // This button saves through BackupRestoreManager instead of a file picker. It runs
            // inside the caller's scope, so the work belongs to that scope's lifetime.
            Button(
                onClick = {
                    scope.launch {
                        // Both create buttons read isCreatingBackup, so both stay disabled until
                        // the flag is reset after createFullBackup returns.
                        isCreatingBackup.value = true
                        // The result carries a success flag and a message, and the dialog text
                        // below uses both.
                        val result = backupManager.createFullBackup()
                        isCreatingBackup.value = false
                        // A success shows the backup's summary, and a failure its message. These
                        // texts are inline literals, not string resources.
                        dialogMessage.value = if (result.success) "✅ Đã lưu bản sao lưu:\n${result.message}" else "❌ Lỗi: ${result.message}"
                        // The message is assigned before the visibility flag in the same
                        // coroutine, so the dialog shows the new text, not the previous one.
                        showDialog.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCreatingBackup.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isDarkTheme) Color(0xFF3D2A4D) else Color(0xFFF3E5F5),
                    contentColor = if (isDarkTheme) Color(0xFFCE93D8) else Color(0xFF8E24AA)
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) { Icon(Icons.Default.Save, null); Spacer(modifier = Modifier.width(8.dp)); Text(stringResource(R.string.settings_save_local), fontWeight = FontWeight.Bold) }

            // Each button takes weight 1f, so the two split the width left after the 12 dp gap
            // equally. Their labels use maxLines = 1 so that both stay one line tall.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { restoreFileLauncher.launch(arrayOf("*/*")) },
                    modifier = Modifier.weight(1f),
                    enabled = !isRestoringBackup.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                    border = BorderStroke(1.dp, colors.inputBorder)
                ) { Icon(Icons.Default.CloudUpload, null); Spacer(modifier = Modifier.width(4.dp)); Text(stringResource(R.string.settings_restore_file), fontSize = 12.sp, maxLines = 1) }

                // This button lists the backups kept by BackupRestoreManager, not files chosen
                // through the system picker.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // isLoadingBackups is true only while getBackupFiles runs, so any
                            // indicator the caller draws from it covers just the fetch.
                            isLoadingBackups.value = true
                            // The list is stored before the dialog flag is set, so the dialog
                            // opens with the fresh list and never the one from an earlier tap.
                            backupFiles.value = backupManager.getBackupFiles()
                            isLoadingBackups.value = false
                            showBackupListDialog.value = true
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isRestoringBackup.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.textSecondary),
                    border = BorderStroke(1.dp, colors.inputBorder)
                ) { Icon(Icons.Default.CloudDownload, null); Spacer(modifier = Modifier.width(4.dp)); Text(stringResource(R.string.settings_show_local), fontSize = 12.sp, maxLines = 1) }
            }
        }
    }
}
