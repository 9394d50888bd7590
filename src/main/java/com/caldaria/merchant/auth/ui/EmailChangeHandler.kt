package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class EmailChangeHandler(
    private val email: MutableState<String>,
    private val showError: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
        // Any edit clears the error flag, so a stale error hides while typing.
        showError.value = false
    }
}

/** The same edit for forms that show their error as a message: any edit clears it. */
class EmailMessageChangeHandler(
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
