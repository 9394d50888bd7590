/*
 * Commits the typed quantity for one batch item and then ends the edit, whether or not the value
 * was applied.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.DeliveryBatch

class ConfirmQuantityEdit(
    private val index: Int,
    private val editingQuantity: MutableState<String>,
    private val batch: MutableState<DeliveryBatch?>,
    private val editingItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Input that is not a number falls back to a quantity of 1
        val newQuantity = editingQuantity.value.toDoubleOrNull() ?: 1.0
        // Zero or negative entries are dropped, so typing "0" or "-2" leaves the item unchanged.
        if (newQuantity > 0) {
            updateItemQuantity(batch, index, newQuantity)
        }
        // The edit is closed in every case, including rejected input.
        editingItemIndex.value = null
        editingQuantity.value = ""
    }
}
