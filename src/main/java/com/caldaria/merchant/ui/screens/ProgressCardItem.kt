/*
 * Shows the progress card for the current summary value, which may be null and is passed
 * unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ReferralSummaryResponse

@Composable
private fun ProgressCardItem(summary: MutableState<ReferralSummaryResponse?>) {
    ProgressCard(summary = summary.value)
}
