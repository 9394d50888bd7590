/*
 * Produces the dropdown's menu content: one DropdownMenuItem per ProductCategory value, in enum
 * declaration order. Each item is labelled through CategoryLabel and clicks through a
 * CategorySelect handler that gets the shared category and menu-open states.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.data.model.ProductCategory

internal fun categoryDialogMenuItems(
    selectedCategory: MutableState<ProductCategory>,
    showCategoryDropdown: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit =
    {
        ProductCategory.values().forEach { category ->
            val onMenuItemClick = remember(category) {
                // Keyed by category so each row keeps its own handler across recompositions.
                CategorySelect(
                    category = category,
                    selectedCategory = selectedCategory,
                    showCategoryDropdown = showCategoryDropdown
                )
            }
            DropdownMenuItem(
                text = { CategoryLabel(category)() },
                onClick = onMenuItemClick
            )
        }
    }
