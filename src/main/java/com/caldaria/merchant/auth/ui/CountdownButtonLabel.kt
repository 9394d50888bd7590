/*
 * Renders the text in a row-scoped button slot, choosing between a seconds countdown, a sending
 * label and an idle label from two shared state holders. SendLoginCodeAction writes both: it
 * raises the sending flag before a request and sets the countdown after a successful one, so this
 * label follows that request's progress.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class CountdownButtonLabel(
    private val loginCodeCountdownDelegate: MutableIntState,
    private val isSendingLoginCodeDelegate: MutableState<Boolean>
) : @Composable ((RowScope, Composer?, Int) -> Unit) {
    @Composable
    override operator fun invoke(scope: RowScope, composer: Composer?, changed: Int) {
        // When Compose reports no relevant change and the composer is skipping, the earlier text
        // is kept and nothing below runs.
        if ((changed and 0x00000051) == 0x00000010 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end trace calls bracket the Text only while a trace is in progress, so the
        // pair stays balanced.
        if (isTraceInProgress()) {
            traceEventStart(
                -641390724,
                changed,
                -1,
                "com.caldaria.merchant.auth.ui.LoginScreenV3.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LoginScreenV3.kt:380)"
            )
        }
        // The countdown wins over the sending flag: with 30 left the label reads "30s" even if
        // sending is still true, and at 0 it falls back to the sending or idle string.
        Text(
            text = if (readLoginCodeCountdown(
                    loginCodeCountdownDelegate
                ) > 0
            ) "${
                readLoginCodeCountdown(
                    loginCodeCountdownDelegate
                )
            }s" else if (readSendingLoginCode(
                    isSendingLoginCodeDelegate
                )
            ) appString(R.string.auto_l10n_c1b894480de0) else appString(
                R.string.auto_l10n_084f68942b21
            ),
            fontSize = 13.sp,
            lineHeight = 16.sp,
            softWrap = false,
            maxLines = 1
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
