/*
 * Callable that empties the shared import row list, dropping every pending row at once.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.Unit

internal class ClearRowsAction(
    private val rows: SnapshotStateList<CustomerImportRow>,
) : () -> Unit {
    override fun invoke() {
        rows.clear()
    }
}
