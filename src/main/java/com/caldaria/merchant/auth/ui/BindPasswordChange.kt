package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class BindPasswordChange(
    private val bindPassword: MutableState<String>
) : (String) -> Unit {
    /**
     * Keeps the password text as typed, with no trimming or length limit.
     */
    override fun invoke(nextPassword: String) {
        bindPassword.value = nextPassword
    }
}
