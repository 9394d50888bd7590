/*
 * Fills the category dropdown with one item per ProductCategory constant, in declaration order,
 * each labeled with its localized name.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.utils.localizedDisplayName

@Composable
internal fun ColumnScope.CategoryMenuContent(
    categoryState: MutableState<ProductCategory>,
    categoryExpandedState: MutableState<Boolean>
) {
    ProductCategory.values().forEach { option ->
        val onClick = remember(option) { CategoryOptionSelect(option, categoryState, categoryExpandedState) }
        DropdownMenuItem(
            text = { Text(text = localizedDisplayName(option)) },
            onClick = onClick
        )
    }
}
