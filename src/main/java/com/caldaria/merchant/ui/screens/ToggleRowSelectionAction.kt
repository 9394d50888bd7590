/*
 * Sends a copy of the row with its selection flag flipped to onChange.
 */
package com.caldaria.merchant.ui.screens

import kotlin.Unit

internal class ToggleRowSelectionAction(
    private val onChange: (CustomerImportRow) -> Unit,
    private val row: CustomerImportRow,
) : () -> Unit {
    override fun invoke() = onChange(row.copy(selected = !row.selected))
}
