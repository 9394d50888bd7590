/*
 * Opens the customer-service contact page in a browsable activity, and shows a toast when the
 * launch fails.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Intent
import android.widget.Toast
import com.caldaria.merchant.R

private class OpenContactServiceAction(private val context: android.content.Context) : () -> Unit {
    override fun invoke() {
        // Any exception, not only a missing handler, ends in the failure toast rather than a
        // crash.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://work.weixin.qq.com/ca/YOUR_CONTACT_ID")).addCategory(Intent.CATEGORY_BROWSABLE)) }
        catch (e: Exception) { Toast.makeText(context, context.getString(R.string.settings_contact_service_failed), Toast.LENGTH_LONG).show() }
    }
}
