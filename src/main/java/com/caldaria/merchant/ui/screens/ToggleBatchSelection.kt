/*
 * Tap handler for a batch row. It reads the multi-select flag at call time, so one instance acts
 * differently once the mode changes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PurchaseBatch

internal class ToggleBatchSelection(private val isSelected: Boolean, private val batch: PurchaseBatch, private val isBatchMultiSelect: MutableState<Boolean>, private val selectedBatchIds: MutableState<Set<String>>, private val selectedPurchaseBatch: MutableState<PurchaseBatch?>) : Function0<Unit> {
    override fun invoke() {
        // Toggling uses the isSelected value from construction. For example, false with {b} adds a
        // to give {a, b}. Opening sets selectedPurchaseBatch and leaves the id set alone.
        val multiSelectMode = this.isBatchMultiSelect.value
        // In multi-select mode a tap toggles the batch; otherwise it opens the batch.
        if (multiSelectMode) this.selectedBatchIds.value = if (this.isSelected) this.selectedBatchIds.value - this.batch.id else this.selectedBatchIds.value + this.batch.id
        else this.selectedPurchaseBatch.value = this.batch
    }
}
