/*
 * Draws the add drawable as a 28 dp icon in its own colors, called like a composable function
 * through invoke.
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

internal object AgriServiceAddIcon {
    @Composable
    operator fun invoke() {
        // A null content description marks the icon as decorative, and Color.Unspecified leaves
        // the drawable untinted.
        Icon(hejiPainter(R.drawable.heji_utility_add), null, Modifier.size(28.dp), tint = Color.Unspecified)
    }
}
