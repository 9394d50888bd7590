/*
 * No-argument callback that flips rememberMe, so two calls restore the original value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class RememberMeToggle(
    private val rememberMe: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        rememberMe.value = !rememberMe.value
    }
}
