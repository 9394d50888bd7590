/*
 * Turns the WeChat pay callback's error code into the next step, as a function value taking the
 * code and an optional message. Code 0 starts confirmWechatPayment in the held scope to poll the
 * backend for the final status. Code -2 shows the cancelled toast. Any other code shows a failure
 * toast that includes the message.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WechatPaymentResultHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val authRepository: AuthRepository,
    private val response: CreatePaymentResponse,
    private val subscriptionRepository: SubscriptionRepository,
    private val subscriptionStatus: MutableState<SubscriptionStatusResponse?>
) : (Int, String?) -> Unit {
    override fun invoke(errCode: Int, errMessage: String?) {
        when (errCode) {
            // The polling is launched, not awaited, because invoke is not a suspend function and
            // returns at once.
            0 -> scope.launch {
                confirmWechatPayment(
                    context,
                    authRepository,
                    response,
                    subscriptionRepository,
                    subscriptionStatus
                )
            }
            -2 -> Toast.makeText(
                context,
                context.getString(R.string.sub_wechat_cancelled),
                Toast.LENGTH_SHORT
            ).show()
            else -> Toast.makeText(
                context,
                context.getString(R.string.sub_pay_failed, errMessage.orEmpty()),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
