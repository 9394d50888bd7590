/*
 * Tab title content: shows the title bold and coloured by tabText(true) when the shared selected
 * tab equals this index, otherwise in normal weight with tabText(false).
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

class ProfitStatsTabTitle(
    private val index: Int,
    private val tabText: (Boolean) -> Color,
    private val title: String,
    private val selectedTab: MutableState<Int>
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // If the changed flags masked with 0x0b equal 2 and the composer is skipping, the earlier
        // text is kept.
        if ((changed and 0x0000000b) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-707195448, changed, -1, "com.caldaria.merchant.ui.screens.ProfitStatsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProfitStatsScreen.kt:128)")
            // Reading selectedTab.value during composition ties this title to that state, so
            // changing the selected tab recomposes it.
            val weight: FontWeight = if (selectedTab.value == index) FontWeight.Bold else FontWeight.Normal
            Text(
                text = title,
                color = tabText(selectedTab.value == index),
                fontWeight = weight
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
