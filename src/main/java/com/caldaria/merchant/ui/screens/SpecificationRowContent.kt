/*
 * Renders one specification entry as a row: its text, an edit button that copies the entry into
 * two caller-owned states, and a delete button that passes it to the caller. The row keeps no
 * state of its own.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun SpecificationRowContent(
    value: String,
    editingValue: MutableState<String>,
    input: MutableState<String>,
    onDelete: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium
        )
        IconButton(
            onClick = remember(editingValue, value, input) {
                fun() {
                    // Load the selected entry into the editor
                    editingValue.value = value
                    // Both states get the same text: the editor starts unchanged while
                    // editingValue records which entry is edited.
                    input.value = value
                }
            },
            modifier = Modifier.size(38.dp)
        ) { Icon(Icons.Default.Edit, contentDescription = null) }
        IconButton(
            onClick = remember(onDelete, value) {
                fun() { onDelete(value) }
            },
            modifier = Modifier.size(38.dp)
        ) { Icon(Icons.Default.Delete, contentDescription = null) }
    }
}
