/*
 * Composable with a RowScope receiver that shows the out-of-stock count as plain text, for badge
 * content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 缺货数量 Badge — RowScope 扩展 Lambda */
private class OutOfStockBadgeText(
    private val outOfStockCount: Int
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = outOfStockCount.toString())
    }
}
