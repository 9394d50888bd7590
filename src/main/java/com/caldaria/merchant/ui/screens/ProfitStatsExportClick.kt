/*
 * Click handler that passes a timestamped .xlsx file name to the export launcher.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

class ProfitStatsExportClick(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        // The timestamp uses the default time zone, so clicks within the same second produce equal
        // names.
        val filename: String = appString(R.string.auto_l10n_b62c8881355c) + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".xlsx"
        exportLauncher.launch(filename)
    }
}
