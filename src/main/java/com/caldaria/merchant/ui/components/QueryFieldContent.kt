/*
 * Builds a single-line, full-width, 56dp text field bound to a string state. The shown text is
 * read through readQuery, and edits go to a remembered QueryChangeAction. The trailing slot holds
 * ClearButtonContent, which appears only while the query is non-empty. Placeholder and leading
 * icon come from their own content classes, all sharing one AppColors.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Matches the ColumnScope content signature; the scope argument is not used.
 */
private class QueryFieldContent(private val query: MutableState<String>, private val colors: AppColors) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope): Unit {
        val q: String = readQuery(query)
        val qMod: Modifier = Modifier.fillMaxWidth().height(56.dp)
        // Borders are hidden; the surrounding card provides the outline
        val textFieldColors: TextFieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent, disabledBorderColor = Color.Transparent, errorBorderColor = Color.Transparent)
        val textStyle: TextStyle = TextStyle(fontSize = 16.sp)
        // remember keeps one QueryChangeAction across recompositions, so the field gets the same
        // callback object each time instead of a new one.
        val onQueryChange = remember { QueryChangeAction(query) }
        OutlinedTextField(
            value = q,
            onValueChange = onQueryChange,
            modifier = qMod,
            textStyle = textStyle,
            placeholder = QueryPlaceholderContent(colors),
            leadingIcon = QueryLeadingIconContent(colors),
            trailingIcon = ClearButtonContent(query, colors),
            singleLine = true,
            colors = textFieldColors
        )
    }
}
