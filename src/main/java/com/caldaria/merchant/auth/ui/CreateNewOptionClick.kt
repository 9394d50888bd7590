/*
 * Click handler that records CREATE_NEW as the chosen setup option in the shared selection state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class CreateNewOptionClick(
    private val selectedOptionState: MutableState<SetupOption?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedOption(selectedOptionState, SetupOption.CREATE_NEW)
    }
}
