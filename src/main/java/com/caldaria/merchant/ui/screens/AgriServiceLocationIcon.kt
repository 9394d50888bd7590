/*
 * Draws the location drawable as an untinted 38 dp icon, larger than the add and back icons.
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

internal object AgriServiceLocationIcon {
    @Composable
    operator fun invoke() {
        // A null content description leaves the icon decorative, so accessibility services skip
        // it.
        Icon(hejiPainter(R.drawable.heji_utility_location), null, Modifier.size(38.dp), tint = Color.Unspecified)
    }
}
