/*
 * Composable callable that shows the status display name of the order captured at construction as
 * small, medium-weight text.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.Order

private class OrderListItemStatusText(
    private val order: Order
) {
    @Composable
    operator fun invoke() {
        Text(text = order.status.displayName, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
