/*
 * Runs the merged print-and-save flow as a () -> Unit callback: a coroutine in the given scope
 * shows a preparing toast, hands every selected order to one merged print-and-PDF call, then
 * closes the dialog and ends multi-select.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Prints the selected orders' delivery notes merged together and saves them
 * as a PDF, then closes the print confirmation dialog and leaves multi-select mode.
 */
internal class MergedNotesPrintAction(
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
                // The cast throws for a non-Activity context, and the catch turns that into the
                // failure toast.
                val printHelper = PrintHelper(context as android.app.Activity)
                Toast.makeText(context, strPrintPreparing, Toast.LENGTH_SHORT).show()
                printHelper.printMergedDeliveryNotesAndSavePdf(selectedOrdersList)
                // Skipped when the print call throws, which leaves the dialog open and the
                // selection kept.
                showPrintConfirmDialog.value = false
                cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
            } catch (e: Exception) {
                Toast.makeText(context, String.format(strPrintFailed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
