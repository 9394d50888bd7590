/*
 * Prints a calibration page through the system print path for the printer family that is open on
 * the settings screen. It picks a paper format and resolves the order print configuration with a
 * SYSTEM output override for that paper. It then renders calibration HTML from that config and
 * passes it to PrintUtil. Printing needs an Activity, so a plain Context only shows a short toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.util.PrintConfigOverride
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettings
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import com.caldaria.merchant.ui.util.PrintUtil
import com.caldaria.merchant.utils.appString

internal class CalibrationPrintClick(
    private val context: Context,
    private val family: MutableState<PrinterFamily?>,
    private val settings: MutableState<PrintSettings>
) : Function0<Unit> {
    override fun invoke() {
        val activity = context as? Activity
        if (activity != null) {
            // The family must be set before this runs; a null family throws here.
            val printerFamily = family.value!!
            // Prefer the configured default paper, otherwise the family's first paper
            val format = papers(
                family = printerFamily
            ).firstOrNull({ it == settings.value.defaultSystemPaper }) ?: papers(family = family.value!!).first()
            // The format always belongs to this family, because of the fallback to its first
            // paper. If the family has no papers, first() throws before this point.
            val config = PrintSettingsRepository.resolveOrderPrintConfig(
                context = context,
                override = PrintConfigOverride(outputMode = PrintOutputMode.SYSTEM, paperFormat = format)
            )
            PrintUtil(activity = activity).printHtml(
                htmlContent = calibrationHtml(config = config),
                jobName = appString(
                    R.string.auto_l10n_97b46fe4f3e4
                ) + "_" + format.displayName,
                paperFormat = format
            )
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_143cd13a85c8), Toast.LENGTH_SHORT).show()
        }
    }
}
