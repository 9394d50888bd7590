/*
 * Builds the content of an exposed dropdown for choosing a pesticide formulation: a full-width
 * text field anchored to the menu, followed by one menu item per entry in pesticideFormulations.
 * The caller owns the formulation text and the shared expanded flag. The field's trailing icon
 * shows that flag, and dismissing the menu or picking an item clears it. Typed text also goes to
 * onFormulationChange, so the value can be something outside the listed options.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because menuAnchor and the exposed dropdown APIs used here are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun pesticideFormulationMenuBoxContent(
    formulation: String,
    onFormulationChange: (String) -> Unit,
    formulationExpanded: MutableState<Boolean>
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    OutlinedTextField(
        value = formulation,
        onValueChange = onFormulationChange,
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        label = { Text("剂型") },
        placeholder = { Text("请选择剂型") },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = formulationExpanded.value)
        },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White
        )
    )
    ExposedDropdownMenu(
        expanded = formulationExpanded.value,
        onDismissRequest = remember { { formulationExpanded.value = false } }
    ) {
        for (option in pesticideFormulations) {
            // Keyed on the callback and the option, so each item keeps one click lambda across
            // recompositions.
            val onSelect = remember(onFormulationChange, option) {
                {
                    onFormulationChange(option)
                    // Clearing the flag after reporting the choice makes the menu close once an
                    // item is picked.
                    formulationExpanded.value = false
                }
            }
            DropdownMenuItem(
                text = { Text(option) },
                onClick = onSelect
            )
        }
    }
}
