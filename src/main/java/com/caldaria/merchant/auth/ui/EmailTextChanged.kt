/*
 * Text-change callback that hands each new email value to setEmail with the held state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class EmailTextChanged(
    private val emailState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setEmail(emailState, it)
    }
}
