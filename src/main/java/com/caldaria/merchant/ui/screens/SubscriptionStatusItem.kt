/*
 * Draws the trial offer card inside a lazy list, with a title, a body text and one full-width
 * button. The button's click handler is built from the repositories, the context, the coroutine
 * scope and all four state holders, so it works with the same states this card reads. Whether the
 * button is enabled comes from the subscription status and the processing and submitted flags. The
 * button label comes from the same status and the processing flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SubscriptionStatusItem(
    colors: AppColors,
    subscriptionStatusState: MutableState<SubscriptionStatusResponse?>,
    isProcessingPaymentState: MutableState<Boolean>,
    trialApplicationSubmittedState: MutableState<Boolean>,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    context: Context,
    subscriptionRepository: SubscriptionRepository,
    errorState: MutableState<String?>,
) {
    // Reading .value here during composition makes this item recompose whenever the status
    // changes.
    val subInfo = subscriptionStatusState.value
    // A trial is offered when there is no subscription or the current one has expired
    val showTrial = subInfo == null || !subInfo.hasSubscription || subInfo.isExpired

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title and body strings come from resources through appString, and neither
            // depends on the subscription status.
            Text(
                appString(R.string.sub_trial_seven_title),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            Text(
                appString(R.string.sub_trial_seven_body),
                color = colors.textSecondary,
                fontSize = 13.sp
            )
            // The handler receives the state holders themselves rather than their current values.
            // The button is enabled only while a trial is offered and no payment is processing and
            // no trial application has been submitted. For example, a status with hasSubscription
            // true and isExpired false gives showTrial false, so the button stays disabled
            // whatever the flags are. A null status with both flags false enables it. The label is
            // chosen from showTrial and the processing flag.
            Button(
                onClick = TrialActivationAction(
                    scope,
                    authRepository,
                    context,
                    subscriptionRepository,
                    isProcessingPaymentState,
                    trialApplicationSubmittedState,
                    subscriptionStatusState,
                    errorState,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = showTrial &&
                    !isProcessingPaymentState.value &&
                    !trialApplicationSubmittedState.value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                content = { SubscriptionButtonLabel(showTrial, isProcessingPaymentState) },
            )
        }
    }
}
