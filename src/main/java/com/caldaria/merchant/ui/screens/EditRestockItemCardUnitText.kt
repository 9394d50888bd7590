/*
 * Shows a restock item's unit as small text in the theme's secondary text colour, padded 6 dp
 * sideways and 2 dp top and bottom.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Colours and item are fixed at construction, and each composition reads them again.
 */
class EditRestockItemCardUnitText(
    private val colors: AppColors,
    private val item: RestockItem
) {
    @Composable
    operator fun invoke() {
        Text(
            text = item.unit,
            fontSize = 12.sp,
            color = colors.textSecondary,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
