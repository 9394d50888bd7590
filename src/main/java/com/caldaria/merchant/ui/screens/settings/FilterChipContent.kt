/*
 * Composable body of one filter chip. It shows an optional success icon followed by a text that
 * joins a label and a count for one filter value. The active flag decides whether the icon appears
 * and picks the text style: white bold when active, GovernanceInk semibold otherwise.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class FilterChipContent(
    private val active: Boolean,
    private val label: @Composable ((String) -> String),
    private val value: String,
    private val count: (String) -> Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and its 5dp spacer are added only when active, so inactive chips start
            // directly with the text.
            if (active) {
                // Color.Unspecified as tint keeps the drawable's own colors instead of recoloring
                // it.
                Icon(
                    hejiPainter(R.drawable.heji_utility_success),
                    null,
                    Modifier.size(18.dp),
                    tint = Color.Unspecified
                )
                Spacer(Modifier.width(5.dp))
            }
            // Label and count are both looked up with the same value; for example, a label "Open"
            // and a count of 3 render as "Open 3".
            Text(
                "${label(value)} ${count(value)}",
                color = if (active) {
                    Color.White
                } else {
                    GovernanceInk
                },
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold
            )
        }
    }
}
