/*
 * Renders a hint whose string depends on whether code login is active, in a fixed colour. The
 * shared flag is read during composition, so toggling the mode swaps the text on the next
 * recomposition.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class UseCodeLoginHint(
    private val useCodeLoginDelegate: MutableState<Boolean>
) : @Composable ((Composer?, Int) -> Unit) {
    @Composable
    override operator fun invoke(composer: Composer?, changed: Int) {
        // When Compose reports no change and the composer is skipping, the earlier hint stays and
        // nothing below runs.
        if ((changed and 0x0000000B) == 0x00000002 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -207915470,
                changed,
                -1,
                "com.caldaria.merchant.auth.ui.LoginScreenV3.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LoginScreenV3.kt:316)"
            )
        }
        // A true flag picks the first resource and a false flag the second. The colour does not
        // depend on the mode.
        Text(
            text = if (readUseCodeLogin(
                    useCodeLoginDelegate
                )
            ) appString(R.string.auto_l10n_ae150bc3971c) else appString(
                R.string.auto_l10n_c754e4688ff1
            ),
            color = Color(0xFFD1D5DB)
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
