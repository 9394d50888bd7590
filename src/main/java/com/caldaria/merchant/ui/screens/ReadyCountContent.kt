/*
 * Shows a small, medium-weight label in the primary colour that reports how many filtered orders
 * are ready.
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
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.theme.AppColors

internal class ReadyCountContent(private val filteredOrders: List<Order>, private val colors: AppColors) {
    @Composable
    operator fun invoke() {
        // The list size fills the format argument of the localized string, so an empty list
        // reports a count of 0, padded inside its container.
        Text(stringResource(R.string.customer_report_ready_count, filteredOrders.size), Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
