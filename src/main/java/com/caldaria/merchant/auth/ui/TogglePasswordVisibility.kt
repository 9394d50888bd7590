/*
 * Flips the shared password-visibility flag on each call, so two taps return it to where it
 * started.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class TogglePasswordVisibility(
    private val bindPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        bindPasswordVisible.value = !bindPasswordVisible.value
    }
}
