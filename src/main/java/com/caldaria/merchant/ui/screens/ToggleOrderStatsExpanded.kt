/*
 * Click handler that inverts the shared order-stats expanded flag on each call, so two calls
 * restore it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class ToggleOrderStatsExpanded(
    private val isOrderStatsExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isOrderStatsExpanded.value = isOrderStatsExpanded.value.not()
    }
}
