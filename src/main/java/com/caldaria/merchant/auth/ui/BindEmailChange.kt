/*
 * Writes each edited email straight into the shared state that the text field reads from.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class BindEmailChange(
    private val bindEmail: MutableState<String>
) : (String) -> Unit {
    override fun invoke(nextEmail: String) {
        bindEmail.value = nextEmail
    }
}
