/*
 * Renders the backup and restore card in settings and runs its four actions. Saving and restoring
 * first open a system document picker, and the returned URI then goes to `backupManager`. Sharing
 * builds a backup with no target and hands the resulting URI to `shareBackupPackageToWeChat`. The
 * backup history button only calls the caller's callback. Three remembered flags each disable
 * their own button while that action's coroutine runs, and every outcome is reported as a finished
 * string through `onShowDialog`.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Owns the two activity-result launchers and the busy flags. The caller supplies the manager, a
 * callback that opens the backup history, and a dialog callback that receives text that is already
 * localized and formatted.
 */
@Composable
fun MetaAetherDataCard(
    backupManager: BackupRestoreManager,
    onShowBackupList: () -> Unit,
    onShowDialog: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // The scope is tied to this composition, so backup and restore work launched here is cancelled
    // if the card leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // The three flags are independent: each one disables only its own button, so save and share
    // can be running at the same moment.
    var isCreatingBackup by remember { mutableStateOf(false) }
    var isSharingBackup by remember { mutableStateOf(false) }
    // Restoring only disables the restore button; unlike the other two, its icon and label stay
    // the same.
    var isRestoringBackup by remember { mutableStateOf(false) }

    // Lets the user pick an existing document to restore from. A cancelled pick delivers a null
    // URI, and then nothing happens.
    val restoreFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Set before the coroutine starts, so the button is disabled on the very next
            // recomposition.
            isRestoringBackup = true
            coroutineScope.launch {
                // On success, the manager's message is shown as is. On failure, the message is
                // inserted into the restore-failure template.
                val result = backupManager.restoreFromBackup(uri)
                // The flag is cleared only after `restoreFromBackup` returns, just before the
                // result dialog appears.
                isRestoringBackup = false
                onShowDialog(
                    if (result.success) result.message
                    else context.getString(R.string.settings_restore_fail, result.message)
                )
            }
        }
    }

    // The launcher's input is only a suggested file name; the user can rename the file or change
    // its folder. A null URI means the user cancelled.
    val createBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            isCreatingBackup = true
            coroutineScope.launch {
                // This overload writes the backup into the document the user chose. On success,
                // the manager's message is put into the saved-backup template.
                val result = backupManager.createFullBackup(uri)
                isCreatingBackup = false
                onShowDialog(
                    if (result.success) context.getString(R.string.settings_backup_saved, result.message)
                    else context.getString(R.string.settings_backup_fail, result.message)
                )
            }
        }
    }

    // 备份与恢复
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, colors.cardBorder, RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = colors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 6.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Header row; the same fixed amber shows at full strength for the accent and at 12%
            // alpha as its background.
            SettingsListRow(
                stringResource(R.string.settings_local_backup),
                stringResource(R.string.settings_local_backup_desc),
                Icons.Outlined.Storage,
                R.drawable.heji_settings_backup,
                Color(0xFFFFB74D),
                Color(0xFFFFB74D).copy(alpha = 0.12f)
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The pattern gives an 8-digit date, an underscore and a 6-digit 24-hour time.
                // Names built from it therefore differ per second and sort in time order.
                Button(
                    onClick = {
                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                            .format(Date())
                        createBackupLauncher.launch(appString(R.string.auto_l10n_8535b2b7d199, timestamp))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isCreatingBackup,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFB74D).copy(alpha = 0.15f),
                        contentColor = Color(0xFFE65100)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    // While the save runs, a 14dp spinner takes the place of the 22dp icon.
                    if (isCreatingBackup) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_save),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        if (isCreatingBackup) stringResource(R.string.settings_creating_backup)
                        else stringResource(R.string.settings_export_full_package_save),
                        fontSize = 12.sp
                    )
                }
                // Sharing needs no picker: the backup is built first, and its URI is then passed
                // to the share helper.
                Button(
                    onClick = {
                        isSharingBackup = true
                        coroutineScope.launch {
                            try {
                                // This no-argument overload chooses its own location. The share
                                // goes ahead only if it succeeds and also returns a non-null file
                                // URI.
                                val result = backupManager.createFullBackup()
                                val backupUri = result.backupFileUri
                                if (result.success && backupUri != null) {
                                    // The helper reports only whether a share screen could be
                                    // started, not whether the user actually sent the file.
                                    val shared = shareBackupPackageToWeChat(
                                        context = context,
                                        backupUri = backupUri
                                    )
                                    // A false result means starting the activity threw an error,
                                    // so a generic share-failure dialog is shown.
                                    if (!shared) {
                                        onShowDialog(context.getString(R.string.settings_export_full_package_share_fail))
                                    }
                                } else {
                                    // The manager's message is used when it has text; a blank
                                    // message falls back to the generic share-failure string.
                                    onShowDialog(
                                        result.message.ifBlank {
                                            context.getString(R.string.settings_export_full_package_share_fail)
                                        }
                                    )
                                }
                            } catch (error: Exception) {
                                // Handles anything thrown while building the backup; the helper
                                // catches its own errors. An exception without a message is shown
                                // with a fallback string.
                                onShowDialog(context.getString(R.string.settings_backup_fail, error.message ?: appString(R.string.auto_l10n_5f76edc5de7b)))
                            } finally {
                                // In `finally`, so the button is re-enabled on success, on the
                                // failure paths and after an exception.
                                isSharingBackup = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSharingBackup,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFDCFCE7),
                        contentColor = Color(0xFF15803D)
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    if (isSharingBackup) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_share),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        if (isSharingBackup) stringResource(R.string.settings_creating_backup)
                        else stringResource(R.string.settings_export_full_package_share_wechat),
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { restoreFileLauncher.launch(arrayOf("application/zip", "*/*")) },
                    modifier = Modifier.weight(1f),
                    enabled = !isRestoringBackup,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, colors.divider),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_download),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.settings_restore_from_file),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                // Has no busy flag or enabled state, because this button only calls the caller's
                // callback.
                OutlinedButton(
                    onClick = onShowBackupList,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, colors.divider),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_pending),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.settings_backup_history),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * 将已生成的备份 ZIP 分享到微信；未安装微信时改用系统分享选择器。
 */
internal fun shareBackupPackageToWeChat(
    context: Context,
    backupUri: Uri
): Boolean {
    // `getPackageInfo` throws when the package is absent; `runCatching` turns that into a plain
    // boolean.
    val weChatInstalled = runCatching {
        context.packageManager.getPackageInfo("com.tencent.mm", 0)
    }.isSuccess
    // The zip type and stream extra describe a single attachment. The read flag gives whichever
    // app receives the intent access to the URI.
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, backupUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return try {
        if (weChatInstalled) {
            // Grants read access directly to the fixed target package, in addition to the flag
            // carried on the intent.
            context.grantUriPermission("com.tencent.mm", backupUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // `setPackage` makes the intent explicit. If that app has no matching share activity,
            // `startActivity` throws and the function returns false.
            shareIntent.setPackage("com.tencent.mm")
            context.startActivity(shareIntent)
        } else {
            // Without the fixed package, the system chooser lists every app that accepts a zip
            // stream, under a fixed title.
            context.startActivity(Intent.createChooser(shareIntent, "分享店铺全量包"))
        }
        // True only means `startActivity` returned without throwing.
        true
    } catch (e: Exception) {
        // Any exception from the grant or from starting the activity is turned into false; the
        // caller then shows its share-failure dialog.
        false
    }
}
