/*
 * Replaces the entry at a fixed index in the edited list with a copy of the item that carries the
 * new price.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

class EditRestockRecordPriceChange(
    private val editedItems: MutableState<List<RestockItem>>,
    private val index: Int,
    private val item: RestockItem
) {
    operator fun invoke(newPrice: Double) {
        // Building a new list and assigning it, rather than changing the old one, gives the state
        // a new value that Compose observers notice.
        val list = editedItems.value.toMutableList()
        // The index must be inside the list, or this throws IndexOutOfBoundsException.
        list[index] = item.copy(price = newPrice)
        editedItems.value = list
    }
}
