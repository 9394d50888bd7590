/*
 * Removes the row at the index fixed when this object was built; removeAt throws if that index is
 * out of range.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class RemoveRowAt(
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        rows.removeAt(index)
    }
}
