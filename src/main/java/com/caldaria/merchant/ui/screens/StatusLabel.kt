/*
 * Returns a composable lambda that draws a status string as small, medium-weight, coloured text,
 * for callers to place as a label.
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

/**
 * Calling this draws nothing; the returned lambda draws the label wherever a caller invokes it.
 */
@Composable
fun StatusLabel(statusText: String, statusColor: Color): (@Composable () -> Unit) = @Composable {
        // The padding sits on the Text itself, adding 6dp on each side and 2dp above and below the
        // 10sp text.
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
