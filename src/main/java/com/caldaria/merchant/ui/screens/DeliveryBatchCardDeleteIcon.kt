/*
 * Composable that draws the delete icon from hejiPainter in the theme's error tint; the null
 * contentDescription makes accessibility services treat it as decorative.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun DeliveryBatchCardDeleteIcon(colors: AppColors) {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_delete),
        contentDescription = null,
        tint = colors.error,
    )
}
