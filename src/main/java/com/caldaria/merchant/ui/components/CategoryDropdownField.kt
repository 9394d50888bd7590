/*
 * Builds the content of an exposed dropdown for picking a product category: a read-only outlined
 * field showing the selected category's display name, and a menu listing every category. Two
 * shared MutableStates tie them together, the selected category and whether the menu is open. The
 * menu reads the open flag, and its dismiss handler clears it. The item lambdas receive both
 * states.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.caldaria.merchant.data.model.ProductCategory

/**
 * The receiver type is ExposedDropdownMenuBoxScope because menuAnchor and ExposedDropdownMenu are
 * only reachable inside that scope. The RowScope receiver supplies weight(1f), so the field fills
 * the row's leftover width.
 */
internal fun RowScope.categoryDialogDropdownField(
    selectedCategory: MutableState<ProductCategory>,
    showCategoryDropdown: MutableState<Boolean>
): @Composable ExposedDropdownMenuBoxScope.() -> Unit =
    {
        val selectedDisplayName = addProductDialogCategory(selectedCategory).displayName
        val dropdownMenuModifier = Modifier
            .weight(1f)
            .menuAnchor()
        val dropdownTextFieldColors =
            OutlinedTextFieldDefaults.colors()
        OutlinedTextField(
            value = selectedDisplayName,
            onValueChange = categoryFieldValueChange(),
            modifier = dropdownMenuModifier,
            readOnly = true,
            label = { CategoryFieldLabel() },
            trailingIcon = { CategoryFieldTrailingIcon(showCategoryDropdown) },
            colors = dropdownTextFieldColors
        )
        ExposedDropdownMenu(
            expanded = addProductDialogShowDropdown(showCategoryDropdown),
            onDismissRequest = remember { { setAddProductDialogShowDropdown(showCategoryDropdown, false) } },
            content = categoryDialogMenuItems(selectedCategory, showCategoryDropdown)
        )
    }
