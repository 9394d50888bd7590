/*
 * Change handler that writes only digit strings into the shared stock state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

// Accepts only digit-only input (empty included).
internal class StockInputFilter(private val stockState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Rejected text is dropped and the old value kept: typing "12a" over "12" leaves "12".
        if (it.all { character -> character.isDigit() }) {
            stockState.value = it
        }
    }
}
