/*
 * Composable content that draws a pane label centred across the full width with 8 dp of vertical
 * padding. The selected flag switches the text between primary colour with semibold weight and
 * tertiary colour with medium weight.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

private class PaneLabelContent(
    private val selected: Boolean,
    private val colors: AppColors,
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only colour and weight depend on selection. The size stays at 13 sp, so the text size
        // does not change between states.
        Text(
            text = label,
            color = if (selected) colors.textPrimary else colors.textTertiary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            textAlign = TextAlign.Center
        )
    }
}
