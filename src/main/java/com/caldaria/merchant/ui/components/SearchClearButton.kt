/*
 * Returns the trailing-icon composable for the product search field. It is a clear button that
 * appears only while the query is non-empty, empties the query through clearProductSelectionSearch
 * when tapped, and is tinted with the theme's inactive icon color.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.appColors

internal fun productSelectionSearchClearButton(
    searchQuery: MutableState<String>
): @Composable () -> Unit {
    return {
        if (productSelectionSearchQuery(searchQuery).isNotEmpty()) {
            // Remembered without a key, so the handler made when the button first appears is
            // reused while it stays in composition.
            val onClearClick = remember { clearProductSelectionSearch(searchQuery) }
            IconButton(
                onClick = onClearClick
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = stringResource(R.string.cd_clear),
                    tint = MaterialTheme.appColors.iconInactive
                )
            }
        }
    }
}
