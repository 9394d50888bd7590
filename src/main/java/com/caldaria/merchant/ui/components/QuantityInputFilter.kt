/*
 * Stores a new input value only when it is empty or all digits, so "12a" is dropped and the old
 * text stays.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private fun (MutableState<String>).filterQuantityInput(value: String) {
    val numericValue = value.all { it.isDigit() }
    if (value.isEmpty() || numericValue) {
        this.value = value
    }
}
