/*
 * Handles edits to a quantity field. It keeps the typed text as entered and reports a numeric
 * quantity.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem
import kotlin.text.toDoubleOrNull

class EditRestockItemQuantityChange(
    private val item: RestockItem,
    private val quantityText: MutableState<String>,
    private val onQuantityChange: (Double) -> Unit
) {
    operator fun invoke(newValue: String) {
        quantityText.value = newValue
        // Text that does not parse, such as "x", leaves item.quantity as the reported value, while
        // the field still shows the typed text.
        val num = newValue.toDoubleOrNull() ?: item.quantity
        onQuantityChange(num)
    }
}
