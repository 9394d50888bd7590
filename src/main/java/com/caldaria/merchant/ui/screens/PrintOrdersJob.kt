/*
 * Prints the selected orders as one batch through PrintHelper after a toast; only when printing
 * returns without throwing does it close the confirm dialog and clear multi-select.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PrintHelper

/** 批量打印所选订单，完成后关闭确认弹窗并退出多选。 */
suspend fun printOrdersJob(context: Context, strPrintPreparing: String, selectedOrdersList: List<Order>, strPrintFailed: String, showPrintConfirmDialog: MutableState<Boolean>, isMultiSelectMode: MutableState<Boolean>, selectedOrders: MutableState<Set<String>>) {
    try {
        val printHelper = PrintHelper(context as Activity)
        Toast.makeText(context, strPrintPreparing, Toast.LENGTH_SHORT).show()
        printHelper.printMultipleOrders(selectedOrdersList)
        showPrintConfirmDialog.value = false
        cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
    } catch (e: Exception) {
        // On failure the dialog and selection are kept; strPrintFailed is a format pattern filled
        // with the exception message, or empty text if it has none.
        Toast.makeText(context, String.format(strPrintFailed, e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
