/*
 * Wraps printSelectedOrders as a no-argument callback, passing the captured context, prompt text,
 * selected order ids and print-confirm dialog flag unchanged.
 */
package com.caldaria.merchant.ui.screens

internal class PrintSelectedOrdersAction(private val context: android.content.Context, private val strSelectToPrint: String, private val selectedOrders: androidx.compose.runtime.MutableState<Set<String>>, private val showPrintConfirmDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        printSelectedOrders(context, strSelectToPrint, selectedOrders, showPrintConfirmDialog)
    }
}
