/*
 * Draws one line of hint text from a string resource, in the given color at 14 sp. invoke hands
 * the composer and change flags directly to the content lambda, so this object can fill any slot
 * that takes a no-argument composable.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

internal class HintText(private val hintColor: Color) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    /**
     * The color is fixed when the object is built, so a different hint color needs a new instance.
     */
    private val content: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = com.caldaria.merchant.utils.appString(R.string.auto_l10n_19c820265237),
            color = hintColor,
            fontSize = 14.sp,
        )
    }

    // A composable lambda is compiled to a function taking the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
