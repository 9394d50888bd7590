/*
 * Sends each new phone text from the input field into the shared phone state through writePhone.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

class PhoneInputHandler(private val phoneState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writePhone(phoneState, it)
    }
}
