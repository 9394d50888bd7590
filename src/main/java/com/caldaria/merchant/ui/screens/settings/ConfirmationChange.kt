/*
 * Callback that writes each text value it receives into the shared confirmation state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ConfirmationChange(
    private val confirmation: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmation.value = value
    }
}
