/*
 * Hands the edited item list to onSave. The list is read when invoked, so it is the latest one
 * assigned.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

class EditRestockRecordConfirmButton(
    private val editedItems: MutableState<List<RestockItem>>,
    private val onSave: (List<RestockItem>) -> Unit
) {
    operator fun invoke() {
        onSave(editedItems.value)
    }
}
