/*
 * Stores each new password text and clears showError, so a shown error disappears on the next
 * edit.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordChangeHandler(
    private val password: MutableState<String>,
    private val showError: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        showError.value = false
    }
}
