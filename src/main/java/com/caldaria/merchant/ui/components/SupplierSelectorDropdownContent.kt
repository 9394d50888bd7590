/*
 * Builds supplier dropdown rows from a filtered name list, sharing one expanded flag across every
 * row's click handler.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SupplierSelectorDropdownContent(
    private val filtered: List<String>,
    private val onValueChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Only the first 12 matching suppliers are offered in the menu.
        for (s in filtered.take(12)) {
            // Each click handler is remembered keyed on the callback and supplier name, so
            // recomposition rebuilds it only when either changes.
            DropdownMenuItem(
                text = { SupplierItemText(s) },
                onClick = remember(onValueChange, s) { SupplierItemClick(onValueChange, s, expanded) }
            )
        }
    }

}
