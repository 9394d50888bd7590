/*
 * Stores each edit of the login password and clears the login error, so a stale error disappears
 * as soon as the user types.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class LoginPasswordChanged(
    private val passwordState: MutableState<String>,
    private val errorMessageState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        setPassword(passwordState, it)
        setErrorMessage(errorMessageState, "")
    }
}
