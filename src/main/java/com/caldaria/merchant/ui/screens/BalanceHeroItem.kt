/*
 * Renders the balance hero from the current referral summary, and opens the withdraw sheet by
 * setting the shared showWithdrawSheet flag to true on click.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ReferralSummaryResponse

@Composable
private fun BalanceHeroItem(
    summary: MutableState<ReferralSummaryResponse?>,
    showWithdrawSheet: MutableState<Boolean>
) {
    BalanceHero(
        summary = summary.value,
        onWithdrawClick = { showWithdrawSheet.value = true }
    )
}
