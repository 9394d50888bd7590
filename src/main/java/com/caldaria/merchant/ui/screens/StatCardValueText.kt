package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

private class StatCardValueText(
    private val isTablet: Boolean,
    private val colors: AppColors
) : (AnimatedContentScope, String, Composer, Int) -> Unit {
    /**
     * This does not check the skip flags, so it emits the text on every call.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        displayValue: String,
        composer: Composer,
        changed: Int
    ) {
        // Trace start and end stay paired under the same check.
        if (isTraceInProgress()) {
            traceEventStart(
                -1998409389,
                changed,
                -1,
                "com.caldaria.merchant.ui.screens.StatCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:1079)"
            )
        }
        // displayValue is the animated content's current string. Its size is 26 sp on tablets and
        // 22 sp otherwise.
        Text(
            displayValue,
            color = colors.textPrimary,
            fontSize = if (isTablet) 26.sp else 22.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
