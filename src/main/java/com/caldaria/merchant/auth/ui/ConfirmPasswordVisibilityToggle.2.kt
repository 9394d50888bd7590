package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordVisibilityToggle(
    private val confirmPasswordVisibleState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Inverts the current flag, so two calls restore the original visibility.
     */
    override fun invoke() {
        setConfirmPasswordVisible(confirmPasswordVisibleState, !readConfirmPasswordVisible(confirmPasswordVisibleState))
    }
}
