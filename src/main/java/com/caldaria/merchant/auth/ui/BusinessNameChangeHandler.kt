/*
 * Passed as a text field's change callback, it saves the new business name and clears any shown
 * error.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

class BusinessNameChangeHandler(
    private val businessName: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        businessName.value = it
        errorMessage.value = ""
    }
}
