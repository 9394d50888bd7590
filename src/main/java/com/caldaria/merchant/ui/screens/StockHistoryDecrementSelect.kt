/*
 * No-argument callback that sets the shared selected operation type to DECREMENT, replacing any
 * earlier choice, including null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.StockOperationType

internal class StockHistoryDecrementSelect(
    private val selectedType: MutableState<StockOperationType?>
) : () -> Unit {
    override fun invoke() {
        selectedType.value = StockOperationType.DECREMENT
    }
}
