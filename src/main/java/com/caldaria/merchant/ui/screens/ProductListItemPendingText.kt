/*
 * Composable content that draws a small label from the history_price_pending string in the theme's
 * warning color, at 10 sp with 6 by 3 dp padding. It has the same sizing as the imported label and
 * differs only in its string and color.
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

internal class ProductListItemPendingText(
    private val colors: AppColors,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // With p2 = 6, 6 and 0xb is 2, so a skipping composer skips this label; p2 = 0 masks to 0
        // and the Text is drawn.
        if ((p2 and 0xb) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1015006665, p2, -1, "com.caldaria.merchant.ui.screens.ProductListItem.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProductListItem.kt:287)")
            }
            Text(
                text = stringResource(R.string.history_price_pending),
                color = colors.warning,
                fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            )
            // Closes the trace section opened before the Text, using the same tracing check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
