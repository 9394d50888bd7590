/*
 * Toggles selection across all import rows, with counts captured when the object was built. For
 * example, with 3 of 5 rows selected, selectAll is true. With 5 of 5 selected, every row is
 * cleared.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caldaria.merchant.data.model.Customer

private class SelectionUpdateAction(
    private val selectedCount: Int,
    private val availableCount: Int,
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val existingCustomers: List<Customer>,
) : () -> Unit {
    override fun invoke() {
        // Selects every named, non-duplicate row unless all of them are already selected
        val selectAll = selectedCount != availableCount
        rows.indices.forEach { index ->
            val row = rows[index]
            // Blank-named rows, and rows that duplicate an existing customer, are always
            // deselected, even when selectAll is true.
            val eligible = row.name.isNotBlank() && row.duplicateKind(existingCustomers) == null
            rows[index] = row.copy(selected = selectAll && eligible)
        }
    }
}
