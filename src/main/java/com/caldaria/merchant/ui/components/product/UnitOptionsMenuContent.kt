/*
 * Builds the dropdown's item list: one item per unit option, with the current unit tinted at 10%
 * primary alpha, then a divider and a settings item that closes the picker and opens the unit
 * manager.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Matching uses plain string equality, so every option equal to unit is highlighted, duplicates
 * included.
 */
internal fun UnitOptionsMenuContent(
    unitOptions: List<String>,
    onUnitChange: (String) -> Unit,
    unit: String,
    colors: AppColors,
    expandedUnitState: MutableState<Boolean>,
    showUnitManagerState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
        unitOptions.forEach { option ->
            DropdownMenuItem(
                text = UnitOptionLabel(option, unit, colors),
                onClick = remember(onUnitChange, option) {
                    // Keyed on onUnitChange and option, so a changed callback or option gets a
                    // fresh handler; expandedUnitState is not a key.
                    UnitOptionClick(onUnitChange, option, expandedUnitState)
                },
                modifier = Modifier.background(if (option == unit) colors.primary.copy(alpha = 0.1f) else Color.Transparent),
            )
        }
        HorizontalDivider()
        DropdownMenuItem(
            text = ManageUnitsItemText(colors),
            onClick = remember {
                // The unkeyed remember keeps the handler built from the two states passed at first
                // composition.
                ClosePickerAndOpenManager(expandedUnitState, showUnitManagerState)
            },
            leadingIcon = {
                Icon(Icons.Default.Settings, contentDescription = null)
            },
        )
    }
