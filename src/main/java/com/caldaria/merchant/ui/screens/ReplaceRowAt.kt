/*
 * Writes a new row at the index fixed when this object was built; the write throws if that index
 * is out of range.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class ReplaceRowAt(
    private val rows: SnapshotStateList<CustomerImportRow>,
    private val index: Int,
) : (CustomerImportRow) -> Unit {
    override fun invoke(row: CustomerImportRow) {
        rows[index] = row
    }
}
