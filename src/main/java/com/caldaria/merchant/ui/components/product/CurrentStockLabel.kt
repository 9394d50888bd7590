/*
 * Returns a composable lambda that renders the stock count and unit as one small, semibold, padded
 * text; a count of 12 with unit "kg" reads "12 kg".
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

internal fun CurrentStockLabel(
    currentStock: Int,
    productUnit: String,
): @Composable () -> Unit = {
    Text(
        "$currentStock $productUnit",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF0F766E),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
