/*
 * Shows a small semibold label, in the theme's primary color, giving the number of items in an
 * order.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun OrderItemsCountLabel(
    items: List<OrderItem>,
    colors: AppColors,
) {
    // The count is items.size, formatted into the edit_order_items_count string resource, so an
    // empty list still shows a label, with zero.
    Text(
        text = stringResource(R.string.edit_order_items_count, items.size),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = colors.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
