/*
 * Lays out an area input and a plot-name input side by side as one lazy-list row, each reading its
 * own MutableState and writing edits straight back to it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AreaFieldItem(
    private val area: MutableState<String>,
    private val field: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 0.85 and 1.15 split the width left after the 8dp gap, giving this field
            // 42.5% and the name field 57.5%.
            AreaMuField(
                value = area.value,
                onValueChange = { area.value = it },
                modifier = Modifier.weight(0.85f)
            )
            CompactField(
                value = field.value,
                onValueChange = { field.value = it },
                label = "地块名称",
                placeholder = "例如：东地",
                modifier = Modifier.weight(1.15f)
            )
        }
    }
}
