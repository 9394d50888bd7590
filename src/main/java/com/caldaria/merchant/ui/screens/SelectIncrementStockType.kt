/*
 * A no-argument callback object that sets the shared stock operation type selection to INCREMENT
 * whenever it is invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.StockOperationType

internal class SelectIncrementStockType(
    private val selectedType: MutableState<StockOperationType?>
) : () -> Unit {
    override fun invoke() {
        selectedType.value = StockOperationType.INCREMENT
    }
}
