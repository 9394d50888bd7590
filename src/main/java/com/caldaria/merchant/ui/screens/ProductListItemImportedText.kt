/*
 * Composable content that draws a small label from the history_imported string in the theme's info
 * color, at 10 sp with 6 by 3 dp padding. When its inputs are unchanged and the composer can skip,
 * it keeps the last output. Otherwise it emits the Text between optional trace markers.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class ProductListItemImportedText(
    private val colors: AppColors,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // With p2 = 2, 2 and 0xb is 2, so a skipping composer jumps past this group and keeps what
        // it drew before; p2 = 3 masks to 3, so the Text is composed again.
        if ((p2 and 0xb) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            // Start and end are both gated on the same tracing check, so no trace event is
            // recorded while tracing is off.
            if (isTraceInProgress()) {
                traceEventStart(1587203136, p2, -1, "com.caldaria.merchant.ui.screens.ProductListItem.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProductListItem.kt:292)")
            }
            Text(
                text = stringResource(R.string.history_imported),
                color = colors.info,
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
