/*
 * Builds the toxicity dropdown's items from five fixed levels. Picking a level reports its label
 * through onToxicityChange and then clears the shared expanded flag, which closes the menu.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

fun toxicityMenuContent(
    onToxicityChange: (String) -> Unit,
    toxicityExpanded: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    val toxOpts = listOf("微毒", "低毒", "中等毒", "高毒", "剧毒")
    for (t in toxOpts) {
        // Keyed on the callback and the level, so each item keeps the same click lambda across
        // recompositions.
        val onSelect = remember(onToxicityChange, t) {
            {
                onToxicityChange(t)
                toxicityExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = { Text(t) },
            onClick = onSelect
        )
    }
}
