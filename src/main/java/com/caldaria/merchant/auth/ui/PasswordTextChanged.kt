/*
 * Text-change callback that hands each new password value to setPassword with the held state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class PasswordTextChanged(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
    }
}
