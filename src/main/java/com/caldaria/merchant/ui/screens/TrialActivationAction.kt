/*
 * Requests a trial for the current shop when invoked, running the work in the given coroutine
 * scope. It reports the outcome through shared Compose states and toasts.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TrialActivationAction(
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val context: Context,
    private val subscriptionRepository: SubscriptionRepository,
    private val isProcessingPaymentState: MutableState<Boolean>,
    private val trialApplicationSubmittedState: MutableState<Boolean>,
    private val subscriptionStatusState: MutableState<SubscriptionStatusResponse?>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val shopId = authRepository.getCurrentShopId()
            val token = ApiConfig.accessToken
            // Both the shop id and the access token are required. If either is missing, a long
            // toast is shown, nothing is sent and the processing flag stays untouched.
            if (shopId == null || token == null) {
                Toast.makeText(
                    context,
                    context.getString(R.string.sub_token_failed),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            // Set before the request so the button label shows the processing text. The finally
            // block clears it whether the request succeeds, fails or throws.
            isProcessingPaymentState.value = true
            try {
                val result = subscriptionRepository.applyTrial(shopId, token)
                result.onSuccess {
                    trialApplicationSubmittedState.value = true
                    // After a successful application the status is fetched again so
                    // subscriptionStatusState reflects the trial. A failure of this second call is
                    // ignored and the old status stays.
                    subscriptionRepository.getSubscriptionStatus(shopId, token)
                        .onSuccess { subscriptionStatusState.value = it }
                    Toast.makeText(
                        context,
                        appString(R.string.sub_trial_seven_activated),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                result.onFailure {
                    // Falls back to a fixed message when the failure carries no message text.
                    errorState.value = it.message ?: appString(R.string.sub_trial_activate_failed)
                }
            } finally {
                isProcessingPaymentState.value = false
            }
        }
    }
}
