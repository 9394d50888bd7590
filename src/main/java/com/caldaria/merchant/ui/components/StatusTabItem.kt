/*
 * Draws one status filter tab as a rounded Material 3 assist chip labelled with a name and a
 * count, filled and bold when selected, white and bordered when not.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StatusTabItem(
    label: String,
    count: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    color: Color
) {
    // Selected tabs fill with the caller's color and use white text; unselected tabs stay white
    // with 70% opaque black text and a faint light-gray border, so color only shows when selected.
    val backgroundColor = if (isSelected) color else Color.White
    val contentColor = if (isSelected) Color.White else Color.Black.copy(alpha = 0.7f)

    AssistChip(
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is appended in parentheses with no space: label "Pending" and count 3
                // give "Pending(3)", and a zero count still shows "(0)".
                Text(
                    text = "$label($count)",
                    color = contentColor,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 14.sp
                )
            }
        },
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .height(32.dp),
        colors = AssistChipDefaults.assistChipColors(
            containerColor = backgroundColor,
            labelColor = contentColor
        ),
        border = if (!isSelected) BorderStroke(1.dp, Color.LightGray.copy(alpha = 0.5f)) else null,
        shape = RoundedCornerShape(16.dp)
    )
}
