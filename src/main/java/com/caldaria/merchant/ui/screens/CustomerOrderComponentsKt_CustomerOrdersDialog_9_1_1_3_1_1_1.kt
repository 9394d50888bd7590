package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomerOrderComponentsKt_CustomerOrdersDialog_9_1_1_3_1_1_1(
    private val isStatsExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Flips the flag on every call, so two calls restore it.
     */
    override fun invoke() {
        isStatsExpanded.value = !isStatsExpanded.value
    }
}
