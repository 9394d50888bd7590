/*
 * Draws the spot-inventory icon at 24 dp, one less than WarehouseTransferDialogLambda6. The null
 * description marks it as decorative, and Color.Unspecified leaves the drawable untinted.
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

internal object WarehouseTransferDialogLambda8 {
    @Composable
    fun invoke() {
        Icon(painter = hejiPainter(R.drawable.heji_spot_inventory), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
    }
}
