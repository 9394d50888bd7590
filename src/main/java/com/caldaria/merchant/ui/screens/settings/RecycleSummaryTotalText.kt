/*
 * Shows a recycle summary total as bold GovernanceGreen text with fixed horizontal and vertical
 * padding.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RecycleSummaryTotalText(total: Int) {
    // The count is turned into text with plain toString, so no digit grouping or locale formatting
    // applies.
    Text(
        text = total.toString(),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
        color = GovernanceGreen,
        fontWeight = FontWeight.Bold
    )
}
