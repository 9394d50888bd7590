/*
 * Sends each new ID card number text from the input field into the shared state through
 * writeIdCardNumber.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

class IdCardInputHandler(private val idCardNumberState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writeIdCardNumber(idCardNumberState, it)
    }
}
