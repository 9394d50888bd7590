/*
 * Writes each Boolean it receives into the confirm-password visibility state, so the caller
 * decides the new value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ConfirmPasswordVisibleChangeHandler(
    private val confirmPasswordVisibleState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        confirmPasswordVisibleState.value = value
    }
}
