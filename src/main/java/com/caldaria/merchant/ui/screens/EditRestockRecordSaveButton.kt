/*
 * Passes the current edited item list to onSave. editedItems is read only at the moment of the
 * call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.RestockItem

class EditRestockRecordSaveButton(
    private val editedItems: MutableState<List<RestockItem>>,
    private val onSave: (List<RestockItem>) -> Unit
) {
    operator fun invoke() {
        onSave(editedItems.value)
    }
}
