/*
 * Shows a prebuilt display string as one heavy headline inside an animated content scope, colored
 * with the theme's primary text color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun AnimatedContentScope.BusinessOverviewDisplay(
    display: String,
    isTablet: Boolean,
    colors: AppColors,
) {
    Text(
        text          = display,
        color         = colors.textPrimary,
        fontSize      = if (isTablet) 34.sp else 30.sp,
        fontWeight    = FontWeight.Black,
        letterSpacing = 0.5.sp,
    )
}
