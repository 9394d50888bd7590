/*
 * A no-argument callback object that clears the shared stock operation type selection by writing
 * null into its state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.StockOperationType

internal class ClearSelectedStockType(
    private val selectedType: MutableState<StockOperationType?>
) : () -> Unit {
    override fun invoke() {
        selectedType.value = null
    }
}
