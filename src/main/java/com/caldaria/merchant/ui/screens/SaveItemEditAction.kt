/*
 * Builds a new order item from the edit dialog's text fields, passes it to onItemChange, then
 * closes the dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.OrderItem

private class SaveItemEditAction(
    private val item: OrderItem,
    private val onItemChange: (OrderItem) -> Unit,
    private val quantityText: MutableState<String>,
    private val priceText: MutableState<String>,
    private val productNameText: MutableState<String>,
    private val unitText: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The quantity must parse and be greater than zero, so "0", "-2" or "abc" keep the item's
        // old quantity.
        val qty = quantityText.value.toDoubleOrNull()?.takeIf { it > 0 } ?: item.quantity
        val pr = priceText.value.toDoubleOrNull() ?: item.price
        // A blank or whitespace-only name, and likewise a blank unit below, falls back to the
        // item's current value.
        val pn = productNameText.value.trim().ifBlank { null } ?: item.productName
        val un = unitText.value.trim().ifBlank { null } ?: item.unit
        // The total is recomputed from the final values, so quantity 3 and price 2.5 give 7.5 even
        // when only one field was edited.
        onItemChange(item.copy(productName = pn, price = pr, quantity = qty, unit = un, total = qty * pr))
        showEditDialog.value = false
    }
}
