/*
 * Stores each Boolean it receives into rememberMe, replacing the old value rather than toggling
 * it.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class RememberMeChangeHandler(
    private val rememberMe: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        rememberMe.value = it
    }
}
