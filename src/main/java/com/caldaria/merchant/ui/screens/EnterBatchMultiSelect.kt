/*
 * Turns on multi-select with this batch as the only selected id.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PurchaseBatch

internal class EnterBatchMultiSelect(private val batch: PurchaseBatch, private val isBatchMultiSelect: MutableState<Boolean>, private val selectedBatchIds: MutableState<Set<String>>) : Function0<Unit> {
    override fun invoke() {
        // This runs only when multi-select is off. A later call keeps the existing selection
        // rather than resetting it.
        if (!this.isBatchMultiSelect.value) {
            this.isBatchMultiSelect.value = true
            this.selectedBatchIds.value = setOf(this.batch.id)
        }
    }
}
