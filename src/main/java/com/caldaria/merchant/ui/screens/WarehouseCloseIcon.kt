/*
 * Draws the warehouse close icon at a fixed 23 dp.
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
import com.caldaria.merchant.utils.appString

internal object WarehouseCloseIcon {
    @Composable
    fun invoke() {
        // Color.Unspecified skips tinting so the drawable keeps its own colours, and the
        // warehouse_close text gives screen readers a label for the icon.
        Icon(painter = hejiPainter(R.drawable.heji_utility_close), contentDescription = appString(R.string.warehouse_close), modifier = Modifier.size(23.dp), tint = Color.Unspecified)
    }
}
