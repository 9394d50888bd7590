/*
 * Composable wrapper that draws the dropdown's trailing arrow icon. The arrow follows whatever
 * value the shared expanded state holds.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class PackageTrailingIcon(
    private val packageExpandedDelegate: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // Reading value inside composition makes the icon recompose whenever that state changes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = packageExpandedDelegate.value)
    }
}
