/*
 * Draws the screen title from the settings_feedback string in the given primary color, at 17 sp
 * and SemiBold weight. invoke hands the composer and change flags directly to the content lambda,
 * so the object can be passed wherever a no-argument composable slot is expected.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class TitleText(private val textPrimary: Color) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    /**
     * textPrimary is captured at construction, so the title keeps that color until a new TitleText
     * instance is created.
     */
    private val content: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = com.caldaria.merchant.utils.appString(R.string.settings_feedback),
            color = textPrimary,
            fontSize = 17.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
    }

    // A composable lambda is compiled to a function taking the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
