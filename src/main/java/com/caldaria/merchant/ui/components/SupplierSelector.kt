/*
 * A text field with a suggestion menu. The suggestions are read once, when the selector enters
 * composition, and filtered against the current text on each recomposition. Typing forwards the
 * text to the caller and opens the menu, which shows only while open and holding at least one
 * match. SupplierItemClick builds a pick handler that sets the text and closes the menu.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.data.repository.SupplierPreferenceRepository

/**
 * Supplier name field: typing filters the suppliers used before (last one first), and picking one
 * fills the field.
 */
@Composable
fun SupplierSelector(
    supplierName: String,
    onSupplierNameChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color
) {
    // Remembered without keys, so suppliers added later do not appear until the selector enters
    // composition again.
    val suggestions = remember { SupplierPreferenceRepository.getSupplierSuggestions() }
    val expanded = remember { mutableStateOf(false) }
    // A blank field lists every suggestion. Otherwise a suggestion must contain the trimmed text,
    // ignoring case, and differ from the exact text. So typing "ab" keeps "Abc" but hides an entry
    // that is exactly "ab".
    val filtered = suggestions.filter {
        supplierName.isBlank() || (it.contains(supplierName.trim(), ignoreCase = true) && it != supplierName)
    }
    Column(modifier = modifier) {
        OutlinedTextField(
            value = supplierName,
            onValueChange = {
                onSupplierNameChange(it)
                expanded.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("供应商") },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accentColor, focusedLabelColor = accentColor)
        )
        // Lists compare by content, so the menu content is rebuilt only when the matches or the
        // callback change, not on every recomposition.
        val dropdownContent = remember(filtered, onSupplierNameChange) {
            SupplierSelectorDropdownContent(filtered, onSupplierNameChange, expanded)
        }
        DropdownMenu(
            expanded = expanded.value && filtered.isNotEmpty(),
            onDismissRequest = { expanded.value = false }
        ) {
            dropdownContent(this)
        }
    }
}

@Composable
internal fun SupplierItemText(name: String) {
    Text(name)
}

/** Picking a supplier fills the field and closes the menu. */
internal fun SupplierItemClick(
    onValueChange: (String) -> Unit,
    name: String,
    expanded: MutableState<Boolean>
): () -> Unit = {
    onValueChange(name)
    expanded.value = false
}
