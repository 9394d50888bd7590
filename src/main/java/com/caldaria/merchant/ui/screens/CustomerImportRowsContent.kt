/*
 * Fills a lazy list with one card per import row, flags each row's duplicate status against the
 * existing customers, and wires edit and delete callbacks that write back into the same state list
 * by index.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.caldaria.merchant.data.model.Customer

import kotlin.Unit

internal class CustomerImportRowsContent(
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val existingCustomers: List<Customer>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val list = rows
        val existing = existingCustomers
        val mutable = rows
        // Keys are supplied only when RowKeyFunction is non-null, and otherwise the lazy list uses
        // item positions as identity.
        scope.items(list.size, key = RowKeyFunction?.let { RowKeyLambda(it, list) }, contentType = RowContentTypeLambda(list)) { rowIndex ->
            val row = list[rowIndex]
            val dup = duplicateKind(row, existing)
            CustomerImportRowCard(
                rowIndex = rowIndex,
                row = row,
                duplicateKind = dup,
                onChange = remember(rowIndex) { RowUpdateAction(mutable, rowIndex) },
                onDelete = remember(rowIndex) { RowDeleteAction(mutable, rowIndex) },
            )
        }
    }
}
