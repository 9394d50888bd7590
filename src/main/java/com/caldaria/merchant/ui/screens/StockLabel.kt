/*
 * Renders a product's stock count as small, medium-weight text in a color the caller chooses.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product

/**
 * stockColor is passed in rather than computed here, so any mapping from stock level to color
 * stays with the caller.
 */
internal class StockLabel(
    private val product: Product,
    private val stockColor: Color
) {

    @Composable
    operator fun invoke() {
        // product.stock fills the format argument of inv_stock_label. The 8dp by 3dp padding is
        // part of the Text's modifier and adds to its measured size.
        Text(
            text = stringResource(R.string.inv_stock_label, product.stock),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = stockColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
