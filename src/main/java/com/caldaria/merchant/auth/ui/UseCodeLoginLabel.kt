/*
 * Renders the label for the login input: the phone profile string in code-login mode and another
 * resource string otherwise. With UseCodeLoginHint and LoginInputIcon, it switches the input's
 * appearance from the one shared code-login flag.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class UseCodeLoginLabel(
    private val useCodeLoginDelegate: MutableState<Boolean>
) : @Composable ((Composer?, Int) -> Unit) {
    @Composable
    override operator fun invoke(composer: Composer?, changed: Int) {
        // When Compose reports no change and the composer is skipping, the earlier label stays and
        // nothing below runs, including the trace calls.
        if ((changed and 0x0000000B) == 0x00000002 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                567180081,
                changed,
                -1,
                "com.caldaria.merchant.auth.ui.LoginScreenV3.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LoginScreenV3.kt:315)"
            )
        }
        Text(
            text = if (readUseCodeLogin(useCodeLoginDelegate)) appString(R.string.profile_phone) else appString(R.string.auto_l10n_911ae2aaa582)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
