/*
 * Dismiss handler that hides the start-date picker by clearing its shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissCustomerOrdersStartPicker(
    private val showStartPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStartPicker.value = false
    }
}
