/*
 * Passed as a text field's change callback, it saves the new display name and clears any shown
 * error.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

class DisplayNameChangeHandler(
    private val displayName: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        displayName.value = it
        errorMessage.value = ""
    }
}
