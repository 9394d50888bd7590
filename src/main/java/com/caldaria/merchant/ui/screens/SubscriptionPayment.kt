/*
 * Starts a subscription purchase for the selected plan by asking the server to create a payment
 * order for the current shop, then sends the response to the matching way of paying. An Alipay
 * order string goes to the Alipay helper, a QR code URL opens the QR dialog, and a WeChat prepay
 * id goes to the WeChat helper. The Alipay and WeChat helpers report back through handler objects
 * that can reload subscriptionStatus. The Compose state holders passed in let the screen show
 * progress, the chosen method and the order response, and every problem is reported as a toast.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.service.WeChatPayHelper
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.utils.AlipayHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun createSubscriptionPayment(
    method: String,
    authRepository: AuthRepository,
    context: Context,
    subscriptionRepository: SubscriptionRepository,
    isProcessingPayment: MutableState<Boolean>,
    paymentMethod: MutableState<String>,
    selectedPlan: MutableState<SubscriptionPlan?>,
    paymentResponse: MutableState<CreatePaymentResponse?>,
    showPaymentDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    subscriptionStatus: MutableState<SubscriptionStatusResponse?>,
    showQrCodeDialog: MutableState<Boolean>
) {
    // Set before any check so the screen shows progress at once; each early return below clears it
    // again.
    isProcessingPayment.value = true
    paymentMethod.value = method

    val shopId = authRepository.getCurrentShopId()
    val token = ApiConfig.accessToken

    // createPayment and the later status reload both need the shop id and the token, so either one
    // missing ends the attempt here.
    if (shopId == null) {
        Toast.makeText(context, context.getString(R.string.sub_shop_id_failed), Toast.LENGTH_LONG).show()
        isProcessingPayment.value = false
        return
    }

    if (token == null) {
        Toast.makeText(context, context.getString(R.string.sub_token_failed), Toast.LENGTH_LONG).show()
        isProcessingPayment.value = false
        return
    }

    // The caller must have chosen a plan first; a null selectedPlan throws at this point.
    val plan = selectedPlan.value!!
    val result = subscriptionRepository.createPayment(shopId, plan.id, method, token)

    result.onSuccess { response ->
        if (response.success) {
            paymentResponse.value = response
            // The dialog is closed only for a successful order; a failed one leaves it as it was
            // so the user can try again.
            showPaymentDialog.value = false

            // An alipay request with an empty order string falls through to the checks below, so a
            // response carrying only qrCodeUrl opens the QR dialog.
            if (method == "alipay" && !response.orderString.isNullOrEmpty()) {
                // The Alipay helper needs an Activity; any other Context only gets a toast.
                val activity = context as? Activity
                if (activity != null) {
                    // The Alipay result toasts and, when paid, reloads the subscription status.
                    AlipayHelper.pay(
                        activity,
                        response.orderString,
                        PaymentResultHandler(context, scope, subscriptionRepository, shopId, token, subscriptionStatus)
                    )
                } else {
                    Toast.makeText(context, context.getString(R.string.sub_no_activity), Toast.LENGTH_LONG).show()
                }
            } else {
                // A QR code URL wins over a prepay id, whatever method was requested.
                val qrUrl = response.qrCodeUrl
                if (!qrUrl.isNullOrEmpty()) {
                    showQrCodeDialog.value = true
                } else {
                    val prepayId = response.prepayId
                    val isWechat = method == "wechat" && !prepayId.isNullOrEmpty()
                    if (isWechat) {
                        // The WeChat result starts polling the server, which alone says whether it
                        // was paid.
                        val sent = WeChatPayHelper.pay(
                            context,
                            response,
                            WechatPaymentResultHandler(scope, context, authRepository, response, subscriptionRepository, subscriptionStatus)
                        )
                        // When pay reports the request was not sent, the user is told WeChat is
                        // unavailable.
                        if (!sent) {
                            Toast.makeText(context, context.getString(R.string.sub_wechat_not_available), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A successful response with no order string, QR URL or usable prepay id
                        // only shows a short toast.
                        Toast.makeText(context, response.message ?: context.getString(R.string.ss_payment_success_toast), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            // The server's own message is preferred over the generic failure text.
            Toast.makeText(context, response.message ?: context.getString(R.string.ss_payment_failed_toast), Toast.LENGTH_LONG).show()
        }
    }
    // The error message is put into the formatted text, or an empty string when there is none.
    result.onFailure { error ->
        Toast.makeText(context, context.getString(R.string.sub_pay_failed, error.message ?: ""), Toast.LENGTH_LONG).show()
    }

    // Reached on both success and failure of the order request.
    isProcessingPayment.value = false
}
