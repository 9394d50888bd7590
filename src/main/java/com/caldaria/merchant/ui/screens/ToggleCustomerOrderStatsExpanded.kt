/*
 * Flips the shared stats-expanded flag, so each call alternates between expanded and collapsed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleCustomerOrderStatsExpanded(
    private val isStatsExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isStatsExpanded.value = !isStatsExpanded.value
    }
}
