/*
 * Shows one row of stock metrics for a product: current stock, the orderable stock when enabled,
 * and the inbound and outbound totals supplied by the caller. Inputs are captured at construction,
 * but showOrderableStock is read during composition, so toggling that state recomposes the row.
 * Every metric gets weight 1, so the row holds three or four equal-width columns.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.getEffectiveOrderStock
import com.caldaria.merchant.ui.theme.AppColors

internal class StockHistoryMetricsRow(
    private val product: Product,
    private val colors: AppColors,
    private val inboundTotal: Int,
    private val outboundTotal: Int,
    private val showOrderableStock: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // When orderable stock is shown, this first metric is relabelled as actual stock and
            // loses its emphasis. Otherwise it is the emphasized value.
            ProductHistoryMetric(
                label = stringResource(if (showOrderableStock.value) R.string.inventory_actual_stock else R.string.inventory_stock),
                value = product.stock.toString(),
                color = colors.textPrimary,
                modifier = Modifier.weight(1f),
                emphasized = !showOrderableStock.value
            )
            if (showOrderableStock.value) {
                // This figure comes from getEffectiveOrderStock, not from product.stock, so the
                // two values can differ.
                ProductHistoryMetric(
                    label = stringResource(R.string.inventory_orderable_stock),
                    value = getEffectiveOrderStock(product).toString(),
                    color = colors.info,
                    modifier = Modifier.weight(1f)
                )
            }
            // The inbound total uses the success color and the outbound total uses the warning
            // color. Both are shown as plain integers.
            ProductHistoryMetric(stringResource(R.string.auto_l10n_3c79e12a729c), inboundTotal.toString(), colors.success, Modifier.weight(1f))
            ProductHistoryMetric(stringResource(R.string.auto_l10n_0fbdf72596ad), outboundTotal.toString(), colors.warning, Modifier.weight(1f))
        }
    }
}
