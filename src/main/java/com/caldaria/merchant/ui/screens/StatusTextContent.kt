/*
 * Composable content lambda that renders a fixed status string as small body text in the theme's
 * on-surface color, padded 8 dp horizontally and 4 dp vertically, so the text follows the current
 * theme.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class StatusTextContent(private val statusText: String) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            text = statusText,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
