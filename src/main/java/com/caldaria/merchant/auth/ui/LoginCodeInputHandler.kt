/*
 * Stores each code-field edit in filtered form and clears any shown error, so pasting "12-34 56"
 * stores "123456" and removes the old error.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class LoginCodeInputHandler(
    private val loginCodeDelegate: MutableState<String>,
    private val errorMessageDelegate: MutableState<String>
) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        // Keep digits only, at most 8 of them
        writeLoginCode(
            loginCodeDelegate,
            it.filter { char -> char.isDigit() }.take(8),
        )
        writeErrorMessage(errorMessageDelegate, "")
    }

}
