/*
 * Draws the dropdown indicator icon at 22 dp. It has no content description, so accessibility
 * services skip it, and Color.Unspecified shows the drawable's own colours instead of the content
 * colour.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

internal object WarehouseTransferDropdownIcon {
    @Composable
    fun invoke() {
        Icon(painter = hejiPainter(R.drawable.heji_utility_dropdown), contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.Unspecified)
    }
}
