/*
 * A text-change handler that stores each full value untrimmed; trimming happens only in
 * ConfirmUnitInput.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

private class UnitManagerInputChange(
    private val inputState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        inputState.setUnitManagerInput(value)
    }
}
