/*
 * Shared composable that draws a 20dp search icon from a drawable.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

/**
 * Color.Unspecified keeps the drawable's own colors, and the null description marks the icon as
 * decorative for accessibility.
 */
internal val ComposableSingletonsHarmonyFieldMapPickerKt7: @Composable () -> Unit = {
    Icon(
        painter = hejiPainter(R.drawable.heji_utility_search),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color.Unspecified,
    )
}
