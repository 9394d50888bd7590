/*
 * Copies each focus change into passwordFocused, so composables reading that state recompose on
 * focus gain or loss.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class PasswordFocusListener(
    private val passwordFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        passwordFocused.value = it.isFocused
    }
}
