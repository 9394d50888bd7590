/*
 * Click handler that sets the shared flag so the end-date picker is shown.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenCustomerOrdersEndPicker(
    private val showEndPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEndPicker.value = true
    }
}
