/*
 * Lowers a restock item's quantity by one without going below zero. It then writes the result to
 * the quantity text and reports it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem
import kotlin.ranges.coerceAtLeast

class EditRestockItemDecrement(
    private val item: RestockItem,
    private val quantityText: MutableState<String>,
    private val onQuantityChange: (Double) -> Unit
) {
    operator fun invoke() {
        // For example, 0.5 gives -0.5, which is clamped to 0.0.
        val newVal = (item.quantity - 1).coerceAtLeast(0.0)
        // The text holds the value cut to a whole number, so 2.5 becomes 1.5, shows "1", and 1.5
        // is passed on.
        quantityText.value = newVal.toInt().toString()
        onQuantityChange(newVal)
    }
}
