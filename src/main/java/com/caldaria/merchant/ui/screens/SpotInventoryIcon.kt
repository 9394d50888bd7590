/*
 * Draws the spot inventory drawable untinted at 31 dp, with 8 dp of padding on every side.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

object SpotInventoryIcon {
    @Composable
    operator fun invoke() {
        // Padding comes before size in the chain, so the icon draws at 31 dp while taking 31 + 2×8
        // = 47 dp each way in layout.
        Icon(
            hejiPainter(R.drawable.heji_spot_inventory),
            contentDescription = null,
            modifier = Modifier.padding(8.dp).size(31.dp),
            tint = Color.Unspecified
        )
    }
}
