/*
 * Menu action that, inside the given scope, shows a generating toast and asks PrintHelper to share
 * the order PDF with a fixed target app package. It shows a failure toast when the share returns
 * false or throws. The menu is toggled right after the launch, not after sharing completes.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PrintHelper
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareOrderPdfAction(
    private val scope: CoroutineScope,
    private val onPrintMenuToggle: () -> Unit,
    private val context: Context,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The notice appears before generation starts, so the user sees it even when
                // sharing later fails.
                Toast.makeText(context, context.getString(R.string.od_generating_order_pdf), Toast.LENGTH_SHORT).show()
                // A false result is treated as failure with a fixed reason string. A thrown
                // exception uses its own message, or empty text if that is null.
                val ok = PrintHelper(context as Activity).shareOrderPdf(order, "com.tencent.mm")
                if (!ok) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.od_share_order_pdf_fail, appString(R.string.auto_l10n_d66e7ecddf23)), Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    context.getString(R.string.od_share_order_pdf_fail, e.message ?: ""), Toast.LENGTH_SHORT
                ).show()
            }
        }
        onPrintMenuToggle()
    }
}
