/*
 * Row content for an export button: a download icon, a 4 dp gap and bold label text, all tinted
 * with the given colour, wrapped in trace start and end markers when tracing is active.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

class ProfitStatsExportButtonContent(
    private val white: Color
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        buttonScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // When the changed flags masked with 0x51 equal 16 and the composer is skipping, the
        // earlier output is kept and nothing is emitted again.
        if ((changed and 0x00000051) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing starts only when active, and the end call below is guarded the same way so
            // the pair stays matched.
            if (isTraceInProgress()) traceEventStart(1715430348, changed, -1, "com.caldaria.merchant.ui.screens.ProfitStatsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfitStatsScreen.kt:167)")
            Icon(painter = hejiPainter(R.drawable.heji_utility_download), contentDescription = null, tint = white)
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = appString(R.string.auto_l10n_9fe52643a711), color = white, fontWeight = FontWeight.Bold)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
