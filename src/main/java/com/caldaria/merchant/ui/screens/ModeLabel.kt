/*
 * Renders one mode name as a small padded label whose color and font weight show whether that mode
 * is the selected one.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun ModeLabel(
    isSelected: Boolean,
    accentColor: Color,
    colors: AppColors,
    mode: String,
) {
    Text(
        text = mode,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (isSelected) accentColor else colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
    )
}
