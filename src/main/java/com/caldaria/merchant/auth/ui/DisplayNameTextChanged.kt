/*
 * Text-change callback that forwards each new display name value to setDisplayName with the held
 * state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class DisplayNameTextChanged(
    private val displayNameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setDisplayName(displayNameState, it)
    }
}
