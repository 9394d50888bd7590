/*
 * Keeps new quantity text only if every character is a digit: "12" passes, but "1.5" or "-3" is
 * ignored.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class QuantityInputLambda(private val quantity: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.all { char -> char.isDigit() } || it.isEmpty()) {
            quantity.value = it
        }
    }
}
