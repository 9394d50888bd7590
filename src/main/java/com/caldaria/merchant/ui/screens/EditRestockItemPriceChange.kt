/*
 * Handles edits to a price field. It stores the raw text first, then reports the parsed number.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem
import kotlin.text.toDoubleOrNull

class EditRestockItemPriceChange(
    private val item: RestockItem,
    private val priceText: MutableState<String>,
    private val onPriceChange: (Double) -> Unit
) {
    operator fun invoke(it: String) {
        priceText.value = it
        // Text that does not parse, such as "-", is kept in the field, and item.price is reported
        // instead.
        val num = it.toDoubleOrNull() ?: item.price
        onPriceChange(num)
    }
}
