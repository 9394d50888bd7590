/*
 * Composable caption inside a Row whose text follows the shared showRemainingWeight flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

@Composable
internal fun RowScope.TotalWeightLabel(showRemainingWeight: MutableState<Boolean>) {
    Text(
        text = stringResource(if (showRemainingWeight.value) R.string.orders_total_weight else R.string.orders_remaining_weight),
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp
    )
}
