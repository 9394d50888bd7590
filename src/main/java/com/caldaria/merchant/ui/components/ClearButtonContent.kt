/*
 * Shows an icon button only while the query read through readQuery is non-empty; its click handler
 * comes from clearProductSelectionSearch(query) and its icon from ClearIconContent.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.ui.theme.AppColors

internal class ClearButtonContent(private val query: MutableState<String>, private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        if (readQuery(query).isNotEmpty()) {
            // remember builds the handler once and reuses it on later recompositions.
            IconButton(onClick = remember { clearProductSelectionSearch(query) }, content = { ClearIconContent(colors)() })
        }
    }
}
