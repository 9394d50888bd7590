/*
 * Stores each Boolean it is called with into the shared agreed-to-terms state, replacing the old
 * value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class AgreedToTermsChangeHandler(
    private val agreedToTermsState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        agreedToTermsState.value = value
    }
}
