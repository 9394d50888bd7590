/*
 * Builds a change handler that stores the input in unitPrice after removing every character except
 * digits and '.'.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private fun UnitPriceDigitsFilter(unitPrice: MutableState<String>): (String) -> Unit =
    { input ->
        unitPrice.value = buildString {
            for (c in input) {
                if (c.isDigit() || c == '.') append(c)
            }
        }
    }
