/*
 * Click handler that sets the shared flag so the start-date picker is shown.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenCustomerOrdersStartPicker(
    private val showStartPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStartPicker.value = true
    }
}
