/*
 * Hands WeChat's payment redirect to the SDK, which calls back onResp. The result's error code and
 * message go to WeChatPayHelper.pendingResult, which is cleared first so it runs once, and the
 * activity then finishes.
 */
package com.elnenia.merchant.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.auth.service.WeChatPayHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调 Activity
 * 微信拉起支付完成后回调到这里
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuthService().getWXApi(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatAuthService().getWXApi(this).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // With no callback pending, the result is dropped and the activity still closes.
        WeChatPayHelper.pendingResult?.let { callback ->
            WeChatPayHelper.pendingResult = null
            // With a null response, the callback gets -1 as the code and a null message.
            callback(resp?.errCode ?: -1, resp?.errStr)
        }
        finish()
    }
}
