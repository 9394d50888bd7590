/*
 * Cancels an in-progress quantity edit by clearing the edited row index and emptying its text
 * buffer.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class ClearQuantityEdit(
    private val editingItemIndex: MutableState<Int?>,
    private val editingQuantity: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingItemIndex.value = null
        editingQuantity.value = ""
    }
}
