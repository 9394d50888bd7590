/*
 * Draws the warning drawable in a 42 dp square, the same size as DeleteIcon.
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

object WarningIcon {
    @Composable
    operator fun invoke() {
        // The null contentDescription and Color.Unspecified tint leave the icon decorative for
        // accessibility services and shown in its drawable's own colors.
        Icon(
            hejiPainter(R.drawable.heji_utility_warning),
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = Color.Unspecified
        )
    }
}
