/*
 * Replaces the entry at a fixed index in the edited list with a copy of the item that carries the
 * new quantity.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

class EditRestockRecordQuantityChange(
    private val editedItems: MutableState<List<RestockItem>>,
    private val index: Int,
    private val item: RestockItem
) {
    operator fun invoke(newQty: Double) {
        val list = editedItems.value.toMutableList()
        list[index] = item.copy(quantity = newQty)
        // Assigning a fresh list gives the state a new value, so readers of editedItems recompose;
        // an index outside the list throws instead.
        editedItems.value = list
    }
}
