/*
 * Writes each Boolean it receives into the password visibility state, so the caller decides the
 * new value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PasswordVisibleChangeHandler(
    private val passwordVisibleState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        passwordVisibleState.value = value
    }
}
