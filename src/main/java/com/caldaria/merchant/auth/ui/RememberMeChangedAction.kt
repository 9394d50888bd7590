/*
 * Boolean change callback that forwards each checked value to setRememberMe on the held
 * remember-me state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class RememberMeChangedAction(
    private val rememberMeState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        setRememberMe(rememberMeState, checked)
    }
}
