/*
 * Wraps the WeChat Open SDK for login. Each public method first calls init, which creates and
 * registers one IWXAPI for the application context on first use and reuses it afterwards.
 * sendAuthRequest checks that WeChat is installed, then sends a SendAuth request with a fixed
 * scope and state. It returns only whether the request was sent.
 */
package com.caldaria.merchant.auth.service

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WeChatAuthService @Inject constructor() {

    private var wxApi: IWXAPI? = null

    /**
     * The null check means repeated calls neither rebuild the API nor register the app again;
     * using applicationContext keeps no Activity alive.
     */
    fun init(context: Context) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true)
            wxApi?.registerApp(WECHAT_APP_ID)
            Log.i(TAG, "微信SDK初始化完成, AppID=$WECHAT_APP_ID")
        }
    }

    fun getWXApi(context: Context): IWXAPI {
        init(context)
        return wxApi!!
    }

    fun isWeChatInstalled(context: Context): Boolean {
        init(context)
        return wxApi?.isWXAppInstalled == true
    }

    fun sendAuthRequest(context: Context): Boolean {
        init(context)
        if (!isWeChatInstalled(context)) {
            Log.e(TAG, "微信未安装")
            return false
        }

        val req = SendAuth.Req()
        req.scope = SCOPE
        req.state = STATE

        val result = wxApi?.sendReq(req) == true
        Log.i(TAG, "发送微信授权请求: result=$result")
        return result
    }

    companion object {
        private const val TAG = "WeChatAuthService"

        val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

        private const val SCOPE = "snsapi_userinfo"
        private const val STATE = "heji_merchant_login"

        var pendingAuthCallback: ((String) -> Unit)? = null
    }
}
