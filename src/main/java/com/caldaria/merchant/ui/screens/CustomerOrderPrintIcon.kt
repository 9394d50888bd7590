/*
 * Draws a 16 dp print glyph from an app drawable, tinted with the theme's primary color. It has a
 * null content description, so accessibility services treat it as decorative.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun CustomerOrderPrintIcon(colors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_print),
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = colors.primary
    )
}
