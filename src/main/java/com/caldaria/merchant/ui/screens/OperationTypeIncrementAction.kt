/*
 * Click handler that sets the shared stock operation type to INCREMENT, replacing whatever type
 * was chosen before.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.StockOperationType

private class OperationTypeIncrementAction(
    private val opType: MutableState<StockOperationType>
) : Function0<Unit> {
    override fun invoke() {
        opType.value = StockOperationType.INCREMENT
        Unit
    }
}
