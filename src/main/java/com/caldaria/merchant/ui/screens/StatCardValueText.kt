package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * A home stat card's value. displayValue is the animated content's current string. Its size is
 * 26 sp on tablets and 22 sp otherwise.
 */
@Composable
internal fun StatCardValueText(
    isTablet: Boolean,
    colors: AppColors,
    displayValue: String
) {
    Text(
        displayValue,
        color = colors.textPrimary,
        fontSize = if (isTablet) 26.sp else 22.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 0.5.sp
    )
}
