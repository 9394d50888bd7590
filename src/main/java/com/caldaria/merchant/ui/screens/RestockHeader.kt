/*
 * Draws the header row of an order's restock section. On the left are a cart icon, the record
 * count and the summed value of all restock items; on the right is an arrow. The arrow follows a
 * shared expanded flag, which the header only reads and never writes. Reading .value during
 * composition makes the arrow and its description update when the flag changes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * 补货区卡片头部：显示补货记录数量、补货总金额以及展开/收起图标。
 */
@Composable
internal fun RestockHeader(
    order: Order,
    isRestockExpanded: MutableState<Boolean>
) {
    // SpaceBetween pushes the label group to the start and the arrow to the far end of the full
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_order_cart),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Unspecified
            )
            Text(
                text = stringResource(R.string.odc_restock_count, order.restockRecords.size),
                color = Color(0xFF0D94B0),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            // Sums price times quantity over every item of every record. For example, items 2.5 ×
            // 4 and 3 × 1 give 13, and no records gives zero.
            val totalRestock = order.restockRecords.sumOf { record ->
                record.items.sumOf { it.price * it.quantity }
            }
            // Two-decimal formatting with the default locale, so 13 appears as ¥13.00.
            Text(
                text = "¥${String.format("%.2f", totalRestock)}",
                color = Color(0xFF0D94B0),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The arrow points up when expanded and down when collapsed, and its description switches
        // on the same flag.
        Icon(
            imageVector = if (isRestockExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (isRestockExpanded.value) appString(R.string.auto_l10n_5d5815647c76) else appString(R.string.auto_l10n_b0e24833f752),
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF0D94B0)
        )
    }
}
