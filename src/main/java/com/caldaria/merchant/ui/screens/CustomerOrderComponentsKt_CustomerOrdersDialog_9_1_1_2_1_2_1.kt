package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomerOrderComponentsKt_CustomerOrdersDialog_9_1_1_2_1_2_1(
    private val showStartPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only opens the start picker; the date is stored on confirm.
     */
    override fun invoke() {
        showStartPicker.value = true
    }
}
