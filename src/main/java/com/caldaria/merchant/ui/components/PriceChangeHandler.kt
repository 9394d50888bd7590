/*
 * Keeps a price edit only if it is digits with at most one dot, such as "12." or ".5". Input like
 * "1.2.3" or "-3" leaves the state unchanged.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class PriceChangeHandler(
    private val priceState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d*$"))) {
            writePrice(priceState, value)
        }
    }
}
