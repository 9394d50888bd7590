/*
 * Draws a row of chips that sets a category filter: each click writes a name into the caller-owned
 * MutableState, so any composable reading that state recomposes with the new choice. A leading
 * chip resets the filter before the per-category chips.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LazyItemScope.CategoryChipRow(
    categories: List<String>,
    categoryState: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Stores the fixed string "All", not the localized label shown, so readers of the state
        // compare against one constant in any locale.
        AssistChip(
            onClick = { categoryState.value = "All" },
            label = { Text(stringResource(R.string.official_fertilizer_catalog_category_all)) },
        )
        categories.forEach { category ->
            AssistChip(
                onClick = { categoryState.value = category },
                label = { Text(category) },
            )
        }
    }
}
