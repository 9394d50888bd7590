/*
 * Follows the same sequence as the batch job but calls printMultipleOrdersSeparate, so success
 * closes the dialog and clears multi-select while any exception leaves both and shows a formatted
 * failure toast.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PrintHelper

/** 逐单分别打印所选订单，完成后关闭确认弹窗并退出多选。 */
suspend fun printSeparateOrdersJob(context: Context, strPrintPreparing: String, selectedOrdersList: List<Order>, strPrintFailed: String, showPrintConfirmDialog: MutableState<Boolean>, isMultiSelectMode: MutableState<Boolean>, selectedOrders: MutableState<Set<String>>) {
    try {
        // Casting a context that is not an Activity throws before the preparing toast and is
        // reported through the catch.
        val printHelper = PrintHelper(context as Activity)
        Toast.makeText(context, strPrintPreparing, Toast.LENGTH_SHORT).show()
        printHelper.printMultipleOrdersSeparate(selectedOrdersList)
        showPrintConfirmDialog.value = false
        cancelMultiSelectMode(isMultiSelectMode, selectedOrders)
    } catch (e: Exception) {
        Toast.makeText(context, String.format(strPrintFailed, e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
