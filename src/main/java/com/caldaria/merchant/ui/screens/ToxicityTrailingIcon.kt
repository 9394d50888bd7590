/*
 * Returns the trailing arrow for the toxicity field, drawn open or closed from the shared expanded
 * flag. Because the flag is read inside the composable, the arrow redraws whenever the flag
 * changes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
fun toxicityTrailingIcon(
    toxicityExpanded: MutableState<Boolean>
): @Composable () -> Unit = {
    ExposedDropdownMenuDefaults.TrailingIcon(
        expanded = toxicityExpanded.value
    )
}
