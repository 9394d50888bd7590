/*
 * Draws the same spot inventory drawable as SpotInventoryIcon, but at 32 dp instead of 31 dp, with
 * the same 8 dp padding.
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

object SpotInventoryIconLarge {
    @Composable
    operator fun invoke() {
        // Because padding sits outside size in the chain, the icon takes 32 + 2×8 = 48 dp each way
        // in layout.
        Icon(
            hejiPainter(R.drawable.heji_spot_inventory),
            contentDescription = null,
            modifier = Modifier.padding(8.dp).size(32.dp),
            tint = Color.Unspecified
        )
    }
}
