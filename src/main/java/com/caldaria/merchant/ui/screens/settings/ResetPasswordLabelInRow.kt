/*
 * Renders the reset-password label for a button's RowScope content slot. Its text, size and weight
 * never change. Its colour comes from canUseEmailReset, read once from the constructor, so the
 * label is redrawn in the other colour only when a new instance is built.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class ResetPasswordLabelInRow(
    private val canUseEmailReset: Boolean,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(outlinedButton: RowScope) {
        // When reset is allowed, the colour follows the supplied AppColors.
        Text(
            text = appString(R.string.auto_l10n_6ecdeb964c1b),
            // Muted grey when email reset is unavailable
            color = if (canUseEmailReset) colors.textPrimary else Color(0xFF9CA3AF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

}
