package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.OrderItem

private class BatchItemRowQuantityConfirm(
    private val item: OrderItem,
    private val onQuantityChange: (Int) -> Unit,
    private val editingQuantity: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Falls back to the item's current quantity when the typed text is not a number
        val newQty = editingQuantity.value.toIntOrNull() ?: item.quantity.toInt()
        // Digit strings too large for an Int also parse to null, so an overflowing entry keeps the
        // old quantity.
        onQuantityChange(newQty)
        isEditing.value = false
    }
}
