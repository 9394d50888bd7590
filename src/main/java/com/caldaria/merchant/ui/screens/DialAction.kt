/*
 * Callable that opens the phone dialer with the given digits filled in, and shows a short
 * localized toast if starting the activity throws.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class DialAction(
    private val context: Context,
    private val dialDigits: String,
) : () -> Unit {
    override fun invoke() {
        try {
            // ACTION_DIAL only opens the dialer and does not place the call, so no call permission
            // is needed.
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dialDigits")))
        } catch (_: Exception) {
            Toast.makeText(context, appString(R.string.auto_l10n_cdf00b45cb64), Toast.LENGTH_SHORT).show()
        }
    }
}
