/*
 * Runs the delivery-note print flow when invoked as a () -> Unit callback: a coroutine in the
 * given scope shows a preparing toast, prints the selected orders, then closes the dialog and ends
 * multi-select.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Prints delivery notes for the selected orders, then closes the print
 * confirmation dialog and leaves multi-select mode.
 */
internal class DeliveryNotesPrintAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val strPrintPreparing: String,
    private val selectedOrdersList: List<com.caldaria.merchant.data.model.Order>,
    private val strPrintFailed: String,
    private val showPrintConfirmDialog: MutableState<Boolean>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // A non-Activity context makes this cast throw, which the catch below reports as
                // the failure toast.
                val printHelper = PrintHelper(context as android.app.Activity)
                Toast.makeText(context, strPrintPreparing, Toast.LENGTH_SHORT).show()
                printHelper.printDeliveryNotes(selectedOrdersList)
                // Reached only if printing did not throw, so failures keep the dialog open and the
                // selection intact.
                showPrintConfirmDialog.value = false
                cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
            } catch (e: Exception) {
                Toast.makeText(context, String.format(strPrintFailed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
