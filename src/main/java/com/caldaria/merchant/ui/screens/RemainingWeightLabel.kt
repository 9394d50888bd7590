/*
 * Composable caption showing the remaining-weight or the total-weight text, chosen by the shared
 * showRemainingWeight flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

@Composable
internal fun RemainingWeightLabel(showRemainingWeight: MutableState<Boolean>) {
    Text(
        text = stringResource(if (showRemainingWeight.value) R.string.orders_remaining_weight else R.string.orders_total_weight),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (showRemainingWeight.value) Color(0xFF92400E) else Color(0xFF065F46),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp
    )
}
