/*
 * Shows a small bold label reading ONLINE or OFFLINE, depending on online, in the caller's color
 * with 10dp horizontal and 6dp vertical padding.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SyncStatusLabel(
    online: Boolean,
    color: Color
) {
    // The color does not depend on online, so the caller must pass a tint that matches the state.
    Text(
        text = if (online) "ONLINE" else "OFFLINE",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
