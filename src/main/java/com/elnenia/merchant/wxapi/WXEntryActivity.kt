/*
 * Receives WeChat's redirect back into the app, passes its intent to the SDK handler, and the SDK
 * reports the outcome through onReq and onResp. Only a successful response of the SendAuth command
 * reaches WeChatAuthService.pendingAuthCallback, which is read and cleared before it runs with the
 * returned code. Cancellations, denials and other errors are only logged. The activity finishes
 * after every response.
 */
package com.elnenia.merchant.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.caldaria.merchant.auth.service.WeChatAuthService
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信授权回调 Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "★★★ WXEntryActivity onCreate")

        val api = WeChatAuthService().getWXApi(this)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "★★★ WXEntryActivity onNewIntent")
        // Replacing the stored intent keeps getIntent in step with the intent just handed to the
        // SDK.
        setIntent(intent)
        val api = WeChatAuthService().getWXApi(this)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "★★★ onReq: type=${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "★★★ onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}, type=${resp?.type}")

        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                if (resp?.type == com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SENDAUTH) {
                    // The cast holds because the response type was checked to be COMMAND_SENDAUTH
                    // first.
                    val authResp = resp as SendAuth.Resp
                    val code = authResp.code
                    Log.d(TAG, "★★★ 微信授权成功，code=$code")
                    // 回调给等待中的授权回调，并清除它
                    WeChatAuthService.pendingAuthCallback?.let { callback ->
                        WeChatAuthService.pendingAuthCallback = null
                        // The field is cleared before the call, so a second response can't run the
                        // same callback again.
                        callback(code)
                    }
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(TAG, "★★★ 用户取消微信授权")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Log.e(TAG, "★★★ 微信授权被拒绝")
            }
            else -> {
                Log.e(TAG, "★★★ 微信授权失败: errCode=${resp?.errCode}, errStr=${resp?.errStr}")
            }
        }

        finish()
    }
}
