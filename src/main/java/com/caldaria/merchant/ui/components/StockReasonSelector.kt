/*
 * Renders a labelled, wrapping group of chips for picking one stock adjustment reason, with the
 * choices depending on the operation type. stockReasonOptions builds the localized list for a
 * type, and StockReasonSelector draws one chip per entry, highlighting the chip whose text equals
 * selectedReason. The selector keeps no state of its own: a tap only reports the chip's text
 * through onReasonChange, so the caller must pass it back as selectedReason for the highlight to
 * move.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * 按操作类型返回可选的库存调整原因文案。
 */
@Composable
fun stockReasonOptions(operation: StockOperationType): List<String> = when (operation) {
    // Each branch ends with the shared "other" reason, so every operation type offers it.
    StockOperationType.INCREMENT -> listOf(
        stringResource(R.string.inv_reason_purchase),
        stringResource(R.string.inv_reason_return_in),
        stringResource(R.string.inv_reason_transfer_in),
        stringResource(R.string.inv_reason_surplus),
        stringResource(R.string.inv_reason_other)
    )
    // Decrements offer the most choices, seven in total; any type other than INCREMENT or
    // DECREMENT falls to the three-entry else branch.
    StockOperationType.DECREMENT -> listOf(
        stringResource(R.string.inv_reason_sale),
        stringResource(R.string.inv_reason_self_pickup),
        stringResource(R.string.inv_reason_damage),
        stringResource(R.string.inv_reason_stock_loss),
        stringResource(R.string.inv_reason_return_out),
        stringResource(R.string.inv_reason_transfer_out),
        stringResource(R.string.inv_reason_other)
    )
    else -> listOf(
        stringResource(R.string.inv_reason_surplus),
        stringResource(R.string.inv_reason_stock_loss),
        stringResource(R.string.inv_reason_other)
    )
}

/**
 * 多选一调整原因选择器。
 *
 * 根据操作类型展示不同的原因选项。
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun StockReasonSelector(
    operationType: StockOperationType,
    selectedReason: String,
    onReasonChange: (String) -> Unit,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    // The options are localized display text, and selection is matched on that text, so a stored
    // reason from another locale or another operation type highlights no chip.
    val options = stockReasonOptions(operationType)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only DECREMENT gets the outbound label; INCREMENT and every other type share the inbound
        // label.
        Text(
            text = if (operationType == StockOperationType.DECREMENT) {
                stringResource(R.string.inventory_out_reason)
            } else {
                stringResource(R.string.inventory_in_reason)
            },
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(8.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are compared to selectedReason by string equality, so an empty or unknown
            // value leaves every chip unselected.
            options.forEach { option ->
                val isSelected = selectedReason == option
                // A selected chip uses the accent colour for its border and text over a 12% alpha
                // accent fill, while the others use the card colours.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) accentColor.copy(alpha = 0.12f) else colors.cardBackground,
                    border = BorderStroke(1.dp, if (isSelected) accentColor else colors.cardBorder),
                    onClick = { onReasonChange(option) }
                ) {
                    // The weight also changes with selection, from Medium to SemiBold, so the
                    // chosen chip stands out in more than colour.
                    Text(
                        text = option,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (isSelected) accentColor else colors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                    )
                }
            }
        }
    }
}
