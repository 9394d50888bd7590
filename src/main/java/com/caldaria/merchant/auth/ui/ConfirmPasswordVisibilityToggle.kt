/*
 * Inverts the shared boolean on every call, so repeated taps alternate confirm-password
 * visibility.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordVisibilityToggle(
    private val confirmPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmPasswordVisible.value = !confirmPasswordVisible.value
    }
}
