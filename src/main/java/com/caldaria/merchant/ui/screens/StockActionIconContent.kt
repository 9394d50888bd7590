/*
 * Draws the stock action icon from a fixed drawable, with a localized content description and a
 * size derived from the caller's icon size.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal class StockActionIconContent(private val iconSize: Dp) {
    @Composable
    operator fun invoke() {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_stock_alert),
            contentDescription = appString(R.string.product_stock_op),
            modifier = Modifier.size(iconSize + 6.dp),
            tint = Color.Unspecified // Keep original color
        )
    }
}
