/*
 * Renders the caller's price label unchanged, using the Text default colour and size.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("DuplicatedCode")
@Composable
internal fun PriceLabelText(priceLabel: String) {
    Text(
        text = priceLabel,
    )
}
