/*
 * Passed as a text field's change callback, it saves the new phone number and clears any error.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

class PhoneChangeHandler(
    private val phone: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        phone.value = it
        errorMessage.value = ""
    }
}
