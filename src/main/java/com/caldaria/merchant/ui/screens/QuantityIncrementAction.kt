/*
 * Raises the quantity text by one. Text that is not a number counts as 0, so "" or "x" becomes
 * "1".
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class QuantityIncrementAction(
    private val quantity: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        val current = quantity.value.toIntOrNull() ?: 0
        quantity.value = (current + 1).toString()
        Unit
    }
}
