/*
 * Picks the trial button's label from trial availability and the payment-processing flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.SubscriptionButtonLabel(
    trialAvailable: Boolean,
    isProcessingPaymentState: MutableState<Boolean>
) {
    Text(
        when {
            // Checked first, so an unavailable trial shows the active text even while processing;
            // the processing flag matters only when a trial is offered.
            !trialAvailable -> appString(R.string.sub_trial_subscription_active)
            isProcessingPaymentState.value -> appString(R.string.sub_trial_processing)
            else -> appString(R.string.sub_trial_seven_action)
        }
    )
}
