/*
 * Fetches the current shop's subscription status and stores it in the given state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository

internal suspend fun refreshSubscriptionStatus(
    authRepository: AuthRepository,
    subscriptionRepository: SubscriptionRepository,
    subscriptionStatus: MutableState<SubscriptionStatusResponse?>
) {
    // A missing shop id or token ends the call silently.
    val shopId = authRepository.getCurrentShopId() ?: return
    val token = ApiConfig.accessToken ?: return
    // On failure the previous status stays in place and nothing is reported.
    subscriptionRepository.getSubscriptionStatus(shopId, token).onSuccess {
        subscriptionStatus.value = it
    }
}
