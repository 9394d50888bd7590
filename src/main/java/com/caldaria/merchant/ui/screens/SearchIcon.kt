/*
 * Draws the search glyph from the heji_utility_search drawable through hejiPainter, tinted
 * tertiary, as a composable lambda for an icon slot.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

internal class SearchIcon(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null description marks the icon as decorative for accessibility services.
        Icon(hejiPainter(R.drawable.heji_utility_search), null, tint = colors.textTertiary)
    }
}
