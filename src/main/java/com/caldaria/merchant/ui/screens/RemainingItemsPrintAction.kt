/*
 * Runs the remaining-items print flow as a () -> Unit callback: a coroutine in the given scope
 * shows a preparing toast, prints the remaining delivery items of the selected orders, then closes
 * the dialog and ends multi-select.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Prints the remaining delivery items of the selected orders, then closes the
 * print confirmation dialog and leaves multi-select mode.
 */
internal class RemainingItemsPrintAction(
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
                val printHelper = PrintHelper(context as android.app.Activity)
                Toast.makeText(context, strPrintPreparing, Toast.LENGTH_SHORT).show()
                printHelper.printRemainingDeliveryItems(selectedOrdersList)
                // Runs only after printing returns without throwing; on failure the dialog and
                // selection remain.
                showPrintConfirmDialog.value = false
                cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
            } catch (e: Exception) {
                // strPrintFailed serves as a format pattern; a null exception message is passed as
                // an empty string.
                Toast.makeText(context, String.format(strPrintFailed, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
