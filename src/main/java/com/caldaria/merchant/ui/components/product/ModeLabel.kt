/*
 * Returns a composable lambda that renders a mode name as padded, medium-weight text, with its
 * color decided by whether that mode is selected.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Selected text is always white, while unselected text takes colors.textSecondary, so only the
 * unselected look changes with the AppColors that are passed in.
 */
internal fun ModeLabel(
    isSelected: Boolean,
    colors: AppColors,
    mode: String,
): @Composable () -> Unit = {
    Text(
        mode,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (isSelected) Color.White else colors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}
