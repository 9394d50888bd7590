/*
 * Reloads the subscription status once after a 1 s pause and stores it in the shared Compose
 * state, so any screen reading it recomposes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.delay

internal suspend fun refreshSubscriptionStatus(
    subscriptionRepository: SubscriptionRepository,
    shopId: String,
    token: String,
    subscriptionStatus: MutableState<SubscriptionStatusResponse?>,
) {
    delay(1_000)
    // A failed request leaves the previous value in place, and nothing retries.
    subscriptionRepository.getSubscriptionStatus(shopId, token)
        .onSuccess { subscriptionStatus.value = it }
}
