/*
 * Confirms a WeChat payment by polling the backend for the order's outTradeNo, up to 25 times at
 * 1.2 s intervals. A "success" status reloads the subscription into the shared state and ends the
 * call. A "failed" status ends it with an error toast. Any other status, or a failed request,
 * keeps polling until the pending message is shown.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.delay

internal suspend fun confirmWechatPayment(
    context: Context,
    authRepository: AuthRepository,
    response: CreatePaymentResponse,
    subscriptionRepository: SubscriptionRepository,
    subscriptionStatus: MutableState<SubscriptionStatusResponse?>,
) {
    Toast.makeText(context, context.getString(R.string.sub_wechat_confirming), Toast.LENGTH_SHORT)
        .show()
    // The confirming toast is shown before these checks, so it still appears when a missing shop
    // id, token or trade number ends the call silently.
    val shopId = authRepository.getCurrentShopId() ?: return
    val token = ApiConfig.accessToken ?: return
    val outTradeNo = response.outTradeNo ?: return

    // Each round waits first, so the first check comes at 1.2 s and the last at 25 × 1.2 = 30 s.
    repeat(25) {
        delay(1_200)
        val payStatus = subscriptionRepository.getPaymentStatus(outTradeNo, token).getOrNull()
        when (payStatus?.status) {
            "success" -> {
                // If this reload fails, the state keeps its old value, but the success toast still
                // shows.
                subscriptionRepository.getSubscriptionStatus(shopId, token)
                    .onSuccess { subscriptionStatus.value = it }
                Toast.makeText(context, context.getString(R.string.sub_pay_success), Toast.LENGTH_SHORT).show()
                return
            }
            "failed" -> {
                Toast.makeText(context, context.getString(R.string.sub_wechat_payment_failed), Toast.LENGTH_LONG).show()
                return
            }
        }
    }
    Toast.makeText(context, context.getString(R.string.sub_wechat_result_pending), Toast.LENGTH_LONG).show()
}
