/*
 * Inverts the shared boolean on every call, toggling password visibility back and forth.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
