/*
 * Renders a small bold caption in the primary theme color with the number of paper receipts on an
 * order, filled into a formatted string resource.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.theme.AppColors

/** 展示已关联纸质小票数量的文字。 */
internal class PaperReceiptsCountText(
    private val order: Order,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        // The list size is the only format argument, so an order with 3 receipts shows that
        // resource filled with 3, and an empty list shows it with 0.
        Text(
            text = stringResource(R.string.odsc_receipts_count, order.paperReceipts.size),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = colors.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
