/*
 * Begins editing one item's quantity by recording its row index and seeding the text field with
 * its current value.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.OrderItem

class StartQuantityEdit(
    private val index: Int,
    private val item: OrderItem,
    private val editingItemIndex: MutableState<Int?>,
    private val editingQuantity: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingItemIndex.value = index
        // Starting from the current value means confirming untouched text keeps the same quantity.
        editingQuantity.value = item.quantity.toString()
    }
}
