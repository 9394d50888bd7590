/*
 * Runs one payment-status check for outTradeNo each time it is invoked. Because it is a () ->
 * Unit, it can be passed wherever a click callback is expected. It raises the shared
 * isCheckingState flag so the button content shows a spinner, queries subscriptionRepository with
 * the current access token, reports the outcome, then lowers the flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 检测函数
 */
internal class QrCodePaymentDialogCheckAction(
    private val scope: CoroutineScope,
    private val subscriptionRepository: SubscriptionRepository,
    private val outTradeNo: String,
    private val isCheckingState: MutableState<Boolean>,
    private val onPaymentComplete: () -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isCheckingState.value = true
            val token = ApiConfig.accessToken
            // With no token, no request is made and no message is shown, but the flag still drops
            // back to false below.
            if (token != null) {
                val result = subscriptionRepository.getPaymentStatus(outTradeNo, token)
                result.onSuccess { status ->
                    if (status.status == "paid" || status.status == "success") {
                        onPaymentComplete()
                    } else {
                        // 还未支付，提示用户
                        Toast.makeText(context, appString(R.string.auto_l10n_2287d52af162), Toast.LENGTH_SHORT).show()
                    }
                }
                // A failed request shows a separate toast and never calls onPaymentComplete.
                result.onFailure {
                    Toast.makeText(context, appString(R.string.auto_l10n_b98c4ab7ec91), Toast.LENGTH_SHORT).show()
                }
            }
            isCheckingState.value = false
        }
    }
}
