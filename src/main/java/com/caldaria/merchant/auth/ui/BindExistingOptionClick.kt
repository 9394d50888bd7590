/*
 * Click handler that records BIND_EXISTING as the chosen setup option in the shared selection
 * state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class BindExistingOptionClick(
    private val selectedOptionState: MutableState<SetupOption?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedOption(selectedOptionState, SetupOption.BIND_EXISTING)
    }
}
