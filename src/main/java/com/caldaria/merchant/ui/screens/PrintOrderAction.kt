/*
 * Prints the order inside the given coroutine scope and reports any failure as a long toast. The
 * menu toggle runs right after the launch, so it does not wait for printing to finish.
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

internal class PrintOrderAction(
    private val scope: CoroutineScope,
    private val onPrintMenuToggle: () -> Unit,
    private val context: Context,
    private val order: Order,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // When the exception has no message, a second string resource fills the placeholder
            // instead.
            runCatching {
                // A non-Activity context fails on this cast and reaches onFailure like any print
                // error.
                PrintHelper(context as Activity).printOrderForHarmony(order)
            }.onFailure { ex ->
                Toast.makeText(
                    context,
                    appString(
                        R.string.auto_l10n_c56cef7e8514,
                        ex.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        onPrintMenuToggle()
    }
}
