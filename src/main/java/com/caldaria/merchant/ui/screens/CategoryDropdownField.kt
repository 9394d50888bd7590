/*
 * Renders a read-only outlined field showing the localized name of the selected category, anchored
 * to an exposed dropdown menu of all categories. Both MutableState values are shared with
 * CategoryMenuContent: categoryState holds the selection, and categoryExpandedState drives the
 * menu's visibility and the trailing arrow.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.localizedDisplayName

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CategoryDropdownField(
    colors: AppColors,
    categoryState: MutableState<ProductCategory>,
    categoryExpandedState: MutableState<Boolean>
) {
    // The field is read-only and its change handler does nothing, so the category changes only
    // through the menu; menuAnchor ties the menu's position to this field.
    OutlinedTextField(
        value = localizedDisplayName(categoryState.value),
        onValueChange = CategoryNoOpChange,
        modifier = Modifier
            .width(120.dp)
            .menuAnchor(),
        readOnly = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.primary,
            unfocusedBorderColor = Color.LightGray
        ),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpandedState.value) }
    )
    // Remembered so the same dismiss lambda survives recompositions; tapping outside the menu
    // closes it.
    val onDismissRequest = remember {
        { categoryExpandedState.value = false }
    }
    ExposedDropdownMenu(
        expanded = categoryExpandedState.value,
        onDismissRequest = onDismissRequest
    ) { CategoryMenuContent(categoryState, categoryExpandedState) }
}
