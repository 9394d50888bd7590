/*
 * Shows the quick-add prompt by formatting the current search text into a string resource, drawn
 * in the accent color.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

internal class QuickAddSearchLabel(
    private val accentColor: Color,
    private val searchQuery: MutableState<String>
) {

    @Composable
    operator fun invoke(textButtonScope: RowScope) {
        // Reading searchQuery.value during composition makes the label recompose as the query
        // changes.
        Text(
            text = stringResource(R.string.inv_quick_add_search, searchQuery.value),
            color = accentColor
        )
    }
}
