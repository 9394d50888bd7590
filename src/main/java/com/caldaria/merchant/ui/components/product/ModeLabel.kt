package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors
import kotlin.jvm.internal.Lambda

/**
 * Label for one mode option. Selected options draw in white, others in the theme's secondary text
 * color.
 */
internal class ModeLabel(
    private val isSelected: Boolean,
    private val colors: AppColors,
    private val mode: String,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Inputs unchanged: keep the previous composition.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // isSelected is fixed per instance, so a selection change needs a new instance to
            // repaint.
            Text(
                mode,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (isSelected) Color.White else colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
