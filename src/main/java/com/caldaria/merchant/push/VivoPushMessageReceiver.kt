/*
 * Passes each RegId the vivo SDK delivers to VivoPushManager, which keeps the latest non-blank
 * value.
 */
package com.caldaria.merchant.push

import android.content.Context

import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * 接收vivo Push SDK官方事件。
 */
class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String?) {
        VivoPushManager.storeRegId(context, regId)
    }
}
