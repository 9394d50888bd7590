/*
 * Wraps a batch-print request as a no-argument callback: everything is captured at construction,
 * and each call hands it unchanged to printOrdersJob inside a new coroutine.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在给定作用域中启动批量打印任务。 */
class LaunchPrintOrders(
    private val scope: CoroutineScope,
    private val context: Context,
    private val strPrintPreparing: String,
    private val selectedOrdersList: List<Order>,
    private val strPrintFailed: String,
    private val showPrintConfirmDialog: MutableState<Boolean>,
    private val isMultiSelectMode: MutableState<Boolean>,
    private val selectedOrders: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        // Returns at once; printing and the state resets happen later in the launched job.
        scope.launch { printOrdersJob(context, strPrintPreparing, selectedOrdersList, strPrintFailed, showPrintConfirmDialog, isMultiSelectMode, selectedOrders) }
    }
}
