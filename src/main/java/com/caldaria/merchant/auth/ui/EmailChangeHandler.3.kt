package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

class EmailChangeHandler(
    private val email: MutableState<String>,
    private val errorMessage: MutableState<String>
) : (String) -> Unit {
    /**
     * Any edit clears the shared error, so stale messages vanish while typing.
     */
    override fun invoke(it: String) {
        email.value = it
        errorMessage.value = ""
    }
}
