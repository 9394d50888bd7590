/*
 * Composable with a RowScope receiver that shows the low-stock count as plain text, for use as
 * badge content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 低库存数量 Badge — RowScope 扩展 Lambda */
private class LowStockBadgeText(
    private val lowStockCount: Int
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = lowStockCount.toString())
    }
}
