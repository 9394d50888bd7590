/*
 * Shows how many warehouses are in the list as a short bold label in secondary text color. The
 * count is passed to a formatted string resource, so three warehouses put 3 into the resource's
 * placeholder.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

private class WarehouseStockDistributionSectionCountLabel(
    private val warehouses: List<Warehouse>,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.warehouse_count_short, warehouses.size),
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 5.dp),
            color = colors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
