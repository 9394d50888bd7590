/*
 * Flips the agreed-to-terms flag on each call by reading and negating its current value.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class ToggleTermsAction(
    private val agreedToTermsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        agreedToTermsState.value = !agreedToTermsState.value
    }
}
