/*
 * Raises a restock item's quantity by one. It writes the result to the quantity text and reports
 * it to onQuantityChange.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

class EditRestockItemIncrement(
    private val item: RestockItem,
    private val quantityText: MutableState<String>,
    private val onQuantityChange: (Double) -> Unit
) {
    operator fun invoke() {
        val newVal = item.quantity + 1
        // The text shows only the whole part, so 1.5 becomes 2.5, shows "2", and 2.5 is reported.
        quantityText.value = newVal.toInt().toString()
        onQuantityChange(newVal)
    }
}
