/*
 * Same shape as the batch launcher, but each call starts a coroutine running
 * printSeparateOrdersJob with the captured arguments, so it fits wherever a () -> Unit callback is
 * expected.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Order

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在给定作用域中启动逐单分别打印任务。 */
class LaunchPrintSeparateOrders(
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
        // The order list was fixed at construction, so a later change of selection needs a new
        // instance.
        scope.launch { printSeparateOrdersJob(context, strPrintPreparing, selectedOrdersList, strPrintFailed, showPrintConfirmDialog, isMultiSelectMode, selectedOrders) }
    }
}
