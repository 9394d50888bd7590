/*
 * Renders one fixed stage label as white, black-weight, 12sp text padded 10dp across and 6dp down.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StageLabel(
    private val stageLabel: String
) {
    @Composable
    operator fun invoke() {
        // Only the string varies between instances; the color, size, weight and padding are fixed
        // here and cannot be set by callers.
        Text(
            text = stageLabel,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
