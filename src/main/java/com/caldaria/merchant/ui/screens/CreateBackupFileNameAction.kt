/*
 * Launches createBackupLauncher with a suggested backup file name built from a string resource and
 * the current local time, so each request proposes a name distinct to the second.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class CreateBackupFileNameAction(
    private val createBackupLauncher: ManagedActivityResultLauncher<String, Uri>
) : () -> Unit {
    override fun invoke() {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        createBackupLauncher.launch(
            appString(R.string.auto_l10n_576f19a96ec7, timestamp)
        )
    }
}
