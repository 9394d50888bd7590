/*
 * Content for a transfer button's row slot: a 24dp stock-flow icon, a 7dp gap, then the bold
 * transfer label in the primary color.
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
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

private class WarehouseStockDistributionSectionTransferButtonContent(
    private val colors: AppColors,
) : @Composable RowScope.() -> Unit {
    /**
     * The function type has a RowScope receiver, so invoke gets that scope as its first parameter.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The untinted icon keeps its drawable colors. It has a null description because the label
        // next to it carries the meaning.
        Icon(hejiPainter(R.drawable.heji_stock_flow), null, Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.width(7.dp))
        Text(appString(R.string.warehouse_transfer), color = colors.primary, fontWeight = FontWeight.Bold)
    }
}
