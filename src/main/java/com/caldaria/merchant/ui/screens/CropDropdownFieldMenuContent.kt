/*
 * Builds the crop dropdown's items: one item for each entry of cropOptions, a divider, then a
 * manual-entry item. Each click handler is wrapped in remember, so recomposition keeps the same
 * lambda while its keys stay equal. Every handler closes the menu through the shared expanded
 * state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Holds the current selection and the shared manual-entry and menu flags that the click handlers
 * write.
 */
private class CropDropdownFieldMenuContent(
    private val selected: Triple<String, Int, String>?,
    private val onValueChange: (String) -> Unit,
    private val manualEntry: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        cropOptions.forEach { option ->
            val click = remember(onValueChange, option) { cropOptionClick(onValueChange, option, manualEntry, expanded) }
            DropdownMenuItem(
                text = { cropOptionText(option) },
                onClick = click,
                leadingIcon = { cropOptionIcon(option) }
            )
        }
        HorizontalDivider(color = AgriLine)
        // Keyed on selected and onValueChange because the lambda reads both. The two MutableState
        // holders are read through .value when clicked, so they need no key.
        val manualClick = remember(selected, onValueChange) {
            {
                manualEntry.value = true
                // Clears the value only when a crop was chosen, so an already empty field gets no
                // extra change call. The menu closes after the state updates.
                if (selected != null) {
                    onValueChange("")
                }
                expanded.value = false
            }
        }
        DropdownMenuItem(
            text = { manualEntryOptionText() },
            onClick = manualClick,
            leadingIcon = { manualEntryOptionIcon() }
        )
    }
}
