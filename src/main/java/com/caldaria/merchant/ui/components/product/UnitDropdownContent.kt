/*
 * Builds the body of an exposed dropdown menu box for picking a product unit: a read-only outlined
 * field shows the current unit and anchors a menu whose open state lives in expandedUnitState. The
 * menu items come from UnitOptionsMenuContent, which receives the same expanded and unit-manager
 * states.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Returns a lambda instead of emitting UI, so the caller can hand it straight to
 * ExposedDropdownMenuBox as content. The box receiver is kept as scope because menuAnchor and
 * ExposedDropdownMenu are members of that receiver, and menuAnchor positions the menu against the
 * text field.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private fun UnitDropdownContent(
    colors: AppColors,
    unit: String,
    expandedUnitState: MutableState<Boolean>,
    unitOptions: List<String>,
    onUnitChange: (String) -> Unit,
    showUnitManagerState: MutableState<Boolean>,
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    val scope = this

        val shape = RoundedCornerShape(12.dp)
        val textFieldColors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = colors.primary,
            unfocusedBorderColor = colors.divider,
        )
        OutlinedTextField(
            value = unit,
            onValueChange = UnitFieldChangeIgnored,
            modifier = with(scope) { Modifier.menuAnchor() }
                .fillMaxWidth(),
            readOnly = true,
            trailingIcon = UnitFieldTrailingIcon(colors, expandedUnitState),
            singleLine = true,
            shape = shape,
            colors = textFieldColors,
        )
        scope.ExposedDropdownMenu(
            expanded = expandedUnitState.isExpandedUnit(),
            onDismissRequest = remember {
                // Remembered with no keys, so one dismiss handler object is kept across
                // recompositions.
                UnitDropdownDismiss(expandedUnitState)
            },
            modifier = Modifier.background(Color.White),
            content = UnitOptionsMenuContent(
                unitOptions = unitOptions,
                onUnitChange = onUnitChange,
                unit = unit,
                colors = colors,
                expandedUnitState = expandedUnitState,
                showUnitManagerState = showUnitManagerState,
            ),
        )
    }
