/*
 * Checkbox change handler that adds or removes this batch's id in the shared selection set.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PurchaseBatch

internal class BatchCheckChanged(private val isSelected: Boolean, private val batch: PurchaseBatch, private val selectedBatchIds: MutableState<Set<String>>) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // The checked argument is not read, and the direction follows isSelected.
        this.selectedBatchIds.value = if (this.isSelected) this.selectedBatchIds.value - this.batch.id else this.selectedBatchIds.value + this.batch.id
    }
}
