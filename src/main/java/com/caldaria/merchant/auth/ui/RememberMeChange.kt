/*
 * Copies the new checked value straight into rememberMe, so the flag always matches the latest
 * change.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class RememberMeChange(
    private val rememberMe: MutableState<Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        setRememberMe(rememberMe, checked)
    }
}
