/*
 * Composable content for a label that passes packageSpec to appString, drawn in the theme's
 * warning color at 11 sp medium weight with 8 by 4 dp padding. A skipping composer with unchanged
 * inputs skips the body. Otherwise the Text is emitted, with trace events around it while tracing
 * is active.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class ProductListItemPackageSpecLabel(
    private val packageSpec: String,
    private val colors: AppColors,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // p2 = 2 masks to 2 and so does p2 = 6, since 6 and 0xb is 2, so a skipping composer keeps
        // the earlier label; p2 = 1 gives 1 and recomposes.
        if ((p2 and 0xb) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1573552850, p2, -1, "com.caldaria.merchant.ui.screens.ProductListItem.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ProductListItem.kt:263)")
            }
            Text(
                text = appString(R.string.auto_l10n_be5f48d6e5db, packageSpec),
                color = colors.warning,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
