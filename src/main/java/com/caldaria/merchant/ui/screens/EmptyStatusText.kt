/*
 * Renders one fixed status string as small, bold, CompareGreen text with padding; the string is
 * set at construction and shown again on each invocation.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmptyStatusText(
    private val status: String
) {
    @Composable
    operator fun invoke() {
        // The padding belongs to the Text's own modifier, so callers cannot change it.
        Text(
            text = status,
            color = CompareGreen,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
        )
    }
}
