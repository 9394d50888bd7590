/*
 * Button handler that shows the start-date picker by setting the same shared visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenCustomerOrdersStartPickerFromButton(
    private val showStartPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStartPicker.value = true
    }
}
