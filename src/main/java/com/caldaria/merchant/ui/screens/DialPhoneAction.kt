/*
 * Opens the system dial pad with a fixed tel: number prefilled; as a no-argument function type, an
 * instance can be passed directly as a click callback.
 */
package com.caldaria.merchant.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 拨号点击处理器：打开系统拨号盘并把开发者电话号码预填进拨号器。
 */
internal class DialPhoneAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:19900000000")
        }
        // ACTION_DIAL only prefills the number and never places the call; without a dialer app the
        // catch turns the tap into a silent no-op instead of a crash.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No dialer app is available on this device.
        }
    }
}
