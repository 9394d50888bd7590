/*
 * Writes typed text into the editing-quantity state only when every character is a digit; other
 * input is dropped and the previous value stays.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState

private class BatchItemRowDigitsOnlyFilter(
    private val editingQuantity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.all { it.isDigit() }) editingQuantity.value = value
    }
}
