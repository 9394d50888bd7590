package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a recent order's status label in the given color.
 */
private class RecentOrderStatusText(
    private val statusText: String,
    private val statusColor: Color
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the changed flags say the inputs are unchanged and the composer may skip, the
        // previous output is reused instead of emitting the text again.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are both guarded by the same check so that trace sections stay
            // balanced.
            if (isTraceInProgress()) {
                traceEventStart(
                    -930221956,
                    changed,
                    -1,
                    "com.caldaria.merchant.ui.screens.RecentOrderCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:1639)"
                )
            }
            Text(
                text = statusText,
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = statusColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
