/*
 * Launches WeChat Pay from a server-created payment response and keeps the caller's callback in
 * pendingResult, where the payment result can be delivered.
 */
package com.caldaria.merchant.auth.service

import android.content.Context
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatPayHelper {
    @Volatile
    var pendingResult: ((errCode: Int, errStr: String?) -> Unit)? = null

    /**
     * Returns false without sending when appId, any required field or WeChat itself is missing;
     * each return false inside the inline apply exits pay. A missing packageValue falls back to
     * the default.
     */
    fun pay(context: Context, response: CreatePaymentResponse, onResult: (Int, String?) -> Unit): Boolean {
        val appId = response.appId ?: return false
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) return false

        val req = PayReq().apply {
            this.appId     = appId
            partnerId      = response.partnerId ?: return false
            prepayId       = response.prepayId ?: return false
            packageValue   = response.packageValue ?: "Sign=WXPay"
            nonceStr       = response.nonceStr ?: return false
            timeStamp      = response.timeStamp ?: return false
            sign           = response.sign ?: return false
        }

        // Set before sendReq and cleared if the request is not sent, so no stale callback remains.
        pendingResult = onResult
        val sent = api.sendReq(req)
        if (!sent) pendingResult = null
        return sent
    }
}
