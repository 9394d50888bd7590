package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomerOrderComponentsKt_CustomerOrdersDialog_9_1_1_2_2_3_1(
    private val showEndPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Opens the end picker; the date is stored only on confirm.
     */
    override fun invoke() {
        showEndPicker.value = true
    }
}
