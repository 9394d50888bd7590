/*
 * Print handler: opens the confirm dialog when any order is selected, otherwise shows a short
 * toast with the given message.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class PrintSelectionAction(
    private val context: Context,
    private val strSelectToPrint: String,
    private val selectedOrders: MutableState<Set<String>>,
    private val showPrintConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With zero selected ids the dialog flag stays untouched; only the toast shows.
        if (selectedOrders.value.isNotEmpty()) {
            showPrintConfirmDialog.value = true
        } else {
            Toast.makeText(
                context,
                strSelectToPrint,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
