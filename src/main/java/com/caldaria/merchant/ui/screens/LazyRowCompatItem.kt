/*
 * Draws one filter chip in a lazy row for the string at a given index. The chip counts as selected
 * when that string equals the current selection. A tap goes through a remembered
 * LazyRowCompatChipClick, which passes the string to the selection callback. Colours and border
 * change with the selected state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Filter chip for one entry of [items] in [LazyRowCompat].
 */
internal class LazyRowCompatItem(
    private val items: List<String>,
    private val selected: String,
    private val onSelected: (String) -> Unit
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {

            // The index must be inside the bounds of items, so the row's item count has to match
            // items.size, or this lookup throws.
            val item = items[index]
            // Matching is by string equality, so if a string appears twice in items, both of its
            // chips show as selected.
            val isSelected = item == selected
            // The click object is remembered and keyed on the callback and the item, so it is
            // rebuilt only when one of those changes.
            FilterChip(
                selected = isSelected,
                onClick = remember(onSelected, item) { LazyRowCompatChipClick(onSelected, item) },
                label = LazyRowCompatChipLabel(item),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.Transparent,
                    labelColor = Color(0xFF6E746F),
                    selectedContainerColor = Color(0xFFE1EFE8),
                    selectedLabelColor = AgriGreen
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = Color(0xFF8C908D),
                    selectedBorderColor = Color.Transparent
                )
            )
        
    }
}
