/*
 * Draws a card that breaks products down into four stock levels: sufficient, low, critical and out
 * of stock. Each level is one StockStatusBar, and all four are measured against the same product
 * total.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Holds the theme colors and the counts fixed at construction. The counts are passed on unchanged,
 * and nothing here checks that they add up to totalProducts.
 */
internal class StockSummaryItem(
    private val colors: AppColors,
    private val sufficientCount: Int,
    private val totalProducts: Int,
    private val lowCount: Int,
    private val criticalCount: Int,
    private val outOfStockCount: Int
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(stringResource(R.string.report_status_dist), color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                // Every bar gets the same totalProducts, so the bars can be compared directly. For
                // example, 30 of 120 sits beside 6 of 120.
                StockStatusBar(stringResource(R.string.report_status_sufficient), sufficientCount, totalProducts, Color(0xFF4CAF50))
                Spacer(Modifier.height(10.dp))
                StockStatusBar(stringResource(R.string.report_status_low), lowCount, totalProducts, Color(0xFFFF9800))
                Spacer(Modifier.height(10.dp))
                StockStatusBar(stringResource(R.string.report_status_critical), criticalCount, totalProducts, Color(0xFFFF5252))
                Spacer(Modifier.height(10.dp))
                // The out-of-stock bar uses a neutral grey, while the other three go from green
                // through orange to red.
                StockStatusBar(stringResource(R.string.report_status_out), outOfStockCount, totalProducts, Color(0xFF9E9E9E))
            }
        }
    }
}
