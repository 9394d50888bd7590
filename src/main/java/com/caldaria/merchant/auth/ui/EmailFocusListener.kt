/*
 * Copies each focus change into emailFocused, so composables reading that state recompose on focus
 * gain or loss.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class EmailFocusListener(
    private val emailFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        emailFocused.value = it.isFocused
    }
}
