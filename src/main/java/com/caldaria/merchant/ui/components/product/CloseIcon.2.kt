package com.caldaria.merchant.ui.components.product

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import com.caldaria.merchant.ui.theme.AppColors
import kotlin.jvm.internal.Lambda

/**
 * Close glyph tinted with the theme's tertiary text color.
 */
internal class CloseIcon(
    private val colors: AppColors,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Inputs unchanged: keep the previous composition.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // contentDescription is null, so screen readers get no label from the icon itself.
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                tint = colors.textTertiary,
            )
        }
    }
}
