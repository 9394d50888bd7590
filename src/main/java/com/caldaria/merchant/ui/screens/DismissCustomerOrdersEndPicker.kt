/*
 * Dismiss handler that hides the end-date picker by clearing its shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissCustomerOrdersEndPicker(
    private val showEndPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEndPicker.value = false
    }
}
