/*
 * Draws the delete drawable through hejiPainter in a fixed 42 dp square, keeping the drawable's
 * own colors.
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

object DeleteIcon {
    @Composable
    operator fun invoke() {
        // Color.Unspecified applies no tint, and the null contentDescription marks the icon as
        // decorative for accessibility services.
        Icon(
            hejiPainter(R.drawable.heji_utility_delete),
            contentDescription = null,
            modifier = Modifier.size(42.dp),
            tint = Color.Unspecified
        )
    }
}
