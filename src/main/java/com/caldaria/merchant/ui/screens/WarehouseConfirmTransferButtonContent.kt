/*
 * Fills a button row with three pieces, emitted in this order: the stock-flow icon, a 7 dp gap,
 * and the bold confirm-transfer label.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal object WarehouseConfirmTransferButtonContent {
    @Composable
    fun invoke(scope: RowScope) {
        // The null description marks the icon as decorative, because the label beside it already
        // names the action. Unspecified tint keeps the drawable's own colours.
        Icon(painter = hejiPainter(R.drawable.heji_stock_flow), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(7.dp))
        Text(appString(R.string.warehouse_confirm_transfer), fontWeight = FontWeight.Bold)
    }
}
