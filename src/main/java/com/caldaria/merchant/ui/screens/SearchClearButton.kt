/*
 * Shows a close icon button only while the query is non-empty. Tapping it empties the query, so
 * the button disappears on the next recomposition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

@Composable
private fun SearchClearButton(searchQuery: MutableState<String>) {
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            // The description comes from string resources, so screen readers announce a localized
            // label.
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close_search))
        }
    }
}
