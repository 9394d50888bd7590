/*
 * Builds a timestamped backup file name and passes it to an activity-result launcher whose input
 * is a String and whose result is a nullable Uri.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CreateBackupAction(
    private val createBackupLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    operator fun invoke() {
        // Suggested backup file name carries the current timestamp
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        val payload1 = timestamp
        // The 15-character timestamp, year down to seconds on a 24-hour clock in the default time
        // zone, is passed as the only format argument of the string resource.
        val filename = appString(R.string.auto_l10n_576f19a96ec7, * arrayOf<Any>(payload1))
        createBackupLauncher.launch(filename)
    }
}
