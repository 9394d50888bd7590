/*
 * Renders one tab's title on a single line, ellipsized when too long, bold when selected, and
 * smaller on narrow phones.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun TabLabelContent(
    item: Screen,
    isNarrowPhone: Boolean,
    isSelected: Boolean,
) {
    val label = stringResource(item.titleRes)
    // Narrow phones keep labelMedium but force 10sp text on an 11sp line height; every other style
    // field stays as themed.
    val labelStyle = if (isNarrowPhone) {
        MaterialTheme.typography.labelMedium.copy(
            fontSize = 10.sp,
            lineHeight = 11.sp,
        )
    } else {
        MaterialTheme.typography.labelMedium
    }
    Text(
        text = label,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        style = labelStyle,
        overflow = TextOverflow.Ellipsis,
    )
}
