/*
 * Renders one stock record as a compact row: an icon picked by operation type, then the type's
 * display name in the caller's text color. The record and color are fixed when the object is
 * built, and each composition reads them again.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.ui.components.hejiPainter

private class StockRecordItemContent(
    private val record: StockRecord,
    private val textColor: Color,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Branch by type: increment and decrement get 20dp arrow-style spot icons, chosen by a
            // nested check between the two. Adjustment gets a 16dp edit icon. Every other type
            // falls to a 16dp generic inventory icon. A new operation type lands in the else
            // branch unless a case is added for it.
            when (record.operationType) {
                StockOperationType.INCREMENT, StockOperationType.DECREMENT -> {
                    // Color.Unspecified keeps the drawable's own colors instead of tinting it. The
                    // content description stays null because the text beside it already names the
                    // operation.
                    Icon(
                        painter = hejiPainter(if (record.operationType == StockOperationType.INCREMENT) R.drawable.heji_inventory_inbound_spot else R.drawable.heji_inventory_outbound_spot),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.Unspecified
                    )
                }
                StockOperationType.ADJUSTMENT -> {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_edit),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Unspecified
                    )
                }
                else -> {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_spot_inventory),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Unspecified
                    )
                }
            }
            // The 4dp gap separates the icon from the label whatever size the icon is.
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = record.operationType.displayName,
                color = textColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
