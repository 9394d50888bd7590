/*
 * Draws the standard dropdown arrow for the specification field.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SpecificationTrailingIcon(specificationExpandedState: MutableState<Boolean>) {
    // Reading the shared flag here recomposes the icon when the menu opens or closes, which flips
    // the arrow.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = specificationExpandedState.value)
}
