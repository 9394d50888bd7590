/*
 * Shows the brand header with the summary's current rate, falling back to 0.0 when summary.value
 * yields no rate.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ReferralSummaryResponse

@Composable
private fun ReferralBrandHeaderItem(summary: MutableState<ReferralSummaryResponse?>) {
    ReferralBrandHeader(currentRate = summary.value?.currentRate ?: 0.0)
}
