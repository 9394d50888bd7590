/*
 * Returns the form to password login by setting useCodeLogin to false, and clears errorMessage so
 * no earlier error carries over into the new mode.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class SwitchToPasswordLogin(
    private val useCodeLogin: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        setUseCodeLogin(useCodeLogin, false)
        setErrorMessage(errorMessage, "")
    }
}
