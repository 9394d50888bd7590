package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class LoginInputIcon(
    private val useCodeLoginDelegate: MutableState<Boolean>,
    private val emailDelegate: MutableState<String>
) : @Composable ((Composer?, Int) -> Unit) {
    @Composable
    override operator fun invoke(composer: Composer?, changed: Int) {
        // When Compose reports no change and the composer is skipping, the earlier icon stays and
        // the drawable choice is not re-run.
        if ((changed and 0x0000000B) == 0x00000002 && composer!!.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -983011021,
                changed,
                -1,
                "com.caldaria.merchant.auth.ui.LoginScreenV3.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LoginScreenV3.kt:318)"
            )
        }
        // An entry with exactly 11 digits is shown with the phone icon
        val iconRes = if (readUseCodeLogin(
                useCodeLoginDelegate
            ) || readEmail(
                emailDelegate
            ).filter { it.isDigit() }.length == 11
        ) R.drawable.heji_utility_phone_brand else R.drawable.heji_utility_message
        // Color.Unspecified leaves the drawable's own colours untinted, and the null
        // contentDescription marks the icon as decorative for accessibility services.
        Icon(
            painter = hejiPainter(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
