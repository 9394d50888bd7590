/*
 * Stores only the digit characters of each input in the quantity state, so "1a2" becomes "12".
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class QuantityDigitsFilter(private val quantity: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        quantity.value = input.filter { it: Char -> it.isDigit()}
    }
}
