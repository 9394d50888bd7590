/*
 * Builds the content of an exposed dropdown box for picking a unit: a read-only text field
 * anchored to a menu of the given units. Both MutableState holders come from the caller, so its
 * state drives what the field and menu show.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda needs an ExposedDropdownMenuBoxScope receiver, since menuAnchor and
 * ExposedDropdownMenu are members of that scope.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private fun UnitFieldContent(
    unit: MutableState<String>,
    showUnitDropdown: MutableState<Boolean>,
    units: List<String>
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    val scope = this

        with(scope) {
            // Typed edits are ignored because the field is read-only; the unit changes only
            // through a menu click.
            OutlinedTextField(
                value = unit.value,
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.width(110.dp).menuAnchor(),
                label = { Text("Unit") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = showUnitDropdown.value)
                },
                colors = OutlinedTextFieldDefaults.colors()
            )
            ExposedDropdownMenu(
                expanded = showUnitDropdown.value,
                onDismissRequest = { showUnitDropdown.value = false }
            ) {
                // Each click stores the chosen unit and closes the menu; an empty list gives an
                // empty menu.
                units.forEach { u ->
                    DropdownMenuItem(
                        text = { Text(u) },
                        onClick = {
                            unit.value = u
                            showUnitDropdown.value = false
                        }
                    )
                }
            }
        }
    }
