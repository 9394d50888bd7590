/*
 * Draws a small bold label from a fixed string resource in the theme's primary color, sized at 9sp
 * with tight padding so it fits as a tag on a card.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

private class WarehouseStockDistributionCardLabel(
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text comes from a resource through appString, so it changes with the app's locale
        // and never depends on any warehouse data.
        Text(
            text = appString(R.string.warehouse_main_short),
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = colors.primary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
