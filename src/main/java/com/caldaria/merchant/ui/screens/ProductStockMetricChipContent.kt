/*
 * Draws one labelled stock metric, choosing a stacked or a side-by-side layout from the width its
 * BoxWithConstraints parent measures. The caller supplies the value already formatted and sized.
 * This class sets only label styling, padding and alignment; prominent enlarges the label text and
 * the vertical padding. Both branches keep each text on one unwrapped line, so long text is
 * clipped rather than wrapped.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks label above value when narrower than 76.dp,
 * otherwise places label and value side by side.
 */
internal class ProductStockMetricChipContent(
    private val prominent: Boolean,
    private val tint: Color,
    private val label: String,
    private val formattedValue: String,
    private val valueFontSize: TextUnit,
) {
    /**
     * This is an extension on BoxWithConstraintsScope so that maxWidth is readable, which means it
     * must be called from inside a BoxWithConstraints content block.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // For example, a maxWidth of 70.dp takes the stacked branch, while 76.dp or wider takes
        // the row branch.
        val isNarrow = maxWidth < 76.dp
        if (isNarrow) {
            // The stacked layout uses tighter padding, 4.dp on the sides and 6.dp or 3.dp
            // vertically.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 4.dp,
                        vertical = if (prominent) 6.dp else 3.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label is dimmed to 82% alpha and is 11.sp or 8.sp, smaller than in the row
                // layout.
                Text(
                    text = label,
                    color = tint.copy(alpha = 0.82f),
                    fontSize = (if (prominent) 11 else 8).sp,
                    fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Medium,
                    softWrap = false,
                    maxLines = 1,
                )
                Text(
                    text = formattedValue,
                    color = tint,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        } else {
            // SpaceBetween pushes the label to the start and the value to the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 7.dp,
                        vertical = if (prominent) 8.dp else 5.dp,
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row label uses 85% alpha and 13.sp or 9.sp.
                Text(
                    text = label,
                    color = tint.copy(alpha = 0.85f),
                    fontSize = (if (prominent) 13 else 9).sp,
                    fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Medium,
                    softWrap = false,
                    maxLines = 1,
                )
                // Keeps at least 3.dp between label and value when the row is nearly full.
                Spacer(Modifier.width(3.dp))
                Text(
                    text = formattedValue,
                    color = tint,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
