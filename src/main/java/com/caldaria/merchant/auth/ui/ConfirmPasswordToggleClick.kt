/*
 * Inverts the given MutableState<Boolean> on every call, so Compose recomposes whatever reads it.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordToggleClick(
    private val confirmPasswordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmPasswordVisible.value = !confirmPasswordVisible.value
    }
}
