/*
 * Draws the error text inside a card's column, padded 14dp on every side, at 13sp.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun ColumnScope.ErrorTextCardContent(
    error: String,
    colors: AppColors
) {
    // The colour comes from the caller's AppColors, so it is drawn on that theme's errorBg card.
    Text(error, Modifier.padding(14.dp), color = colors.error, fontSize = 13.sp)
}
