/*
 * Handles the outcome of an Alipay payment as a plain function value, so an instance can be passed
 * wherever a PayResult callback is expected. The shop id, token and shared subscription state are
 * fixed at construction. On success it shows a short toast and refreshes the subscription in the
 * given scope. On failure it shows a long toast with the message for the result status.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.utils.AlipayHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PaymentResultHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val subscriptionRepository: SubscriptionRepository,
    private val shopId: String,
    private val token: String,
    private val subscriptionStatus: MutableState<SubscriptionStatusResponse?>
) : (AlipayHelper.PayResult) -> Unit {
    override fun invoke(payResult: AlipayHelper.PayResult) {
        if (payResult.isSuccess) {
            Toast.makeText(
                context,
                context.getString(R.string.sub_pay_success),
                Toast.LENGTH_SHORT
            ).show()
            // The refresh runs in the caller's scope, so it is cancelled with that scope, and the
            // toast does not wait for it.
            scope.launch {
                refreshSubscriptionStatus(
                    subscriptionRepository,
                    shopId,
                    token,
                    subscriptionStatus
                )
            }
        } else {
            // The text comes from AlipayHelper.getResultMessage for the raw resultStatus instead
            // of from a string resource.
            Toast.makeText(
                context,
                AlipayHelper.getResultMessage(payResult.resultStatus),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
