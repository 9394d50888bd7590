package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class EmailChangeHandler(
    private val emailState: MutableState<String>,
    private val showErrorState: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Any edit hides the shown error until the next submit.
     */
    override fun invoke(value: String) {
        setEmail(emailState, value)
        setShowError(showErrorState, false)
    }
}
