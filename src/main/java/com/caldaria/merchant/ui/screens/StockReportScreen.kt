/*
 * Reports stock levels for all products: a count per stock status, then a product list that
 * optional switches can narrow. A repository observer, registered for as long as the screen is
 * composed, gets the refresh trigger. Products are re-read from the repository whenever that
 * trigger's value changes. The counts always cover every product, while the list goes through
 * `stockReportFilter` and is sorted by stock. Each row opens the product's detail screen and
 * colours the stock figure by status.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockStatus
import com.caldaria.merchant.data.model.stockStatus
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppTheme

// 库存报表：状态分布，低库存 / 缺货筛选
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockReportScreen(navController: NavController) {
    val colors = AppTheme.colors
    // A local counter. Its value is the key that makes `products` below be fetched again.
    val refreshTrigger = remember { mutableStateOf(0) }
    // Keyed on `Unit`, so the observer is added once on entry and removed in `onDispose`, which
    // ties the registration to the screen's time in composition.
    DisposableEffect(Unit) {
        val observer = RepositoryObserver(refreshTrigger)
        ProductRepository.addObserver(observer)
        onDispose { ProductRepository.removeObserver(observer) }
    }
    // `getAllProducts` runs only on a change of the trigger value, not on every recomposition.
    val products = remember(refreshTrigger.value) { ProductRepository.getAllProducts() }
    val showLowStockOnly = remember { mutableStateOf(false) }
    val showOutOfStockOnly = remember { mutableStateOf(false) }

    // Filtering happens before sorting. `sortedBy` is ascending and stable, so stocks 5, 0 and 12
    // list as 0, 5, 12, and equal stocks keep repository order.
    val shown = stockReportFilter(products, showLowStockOnly.value, showOutOfStockOnly.value)
        .sortedBy { it.stock }
    // Counts are taken over all products, not over `shown`, so the distribution stays the same
    // when a switch is on. A status no product has is absent from the map.
    val counts = products.groupingBy { it.stockStatus() }.eachCount()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("库存报表") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("stock_report_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Text(stringResource(R.string.report_status_dist), fontWeight = FontWeight.Bold, color = colors.textPrimary)
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    // `?: 0` shows zero for a status missing from the count map.
                    ReportCount(stringResource(R.string.report_status_sufficient), counts[StockStatus.SUFFICIENT] ?: 0)
                    ReportCount(stringResource(R.string.report_status_low), counts[StockStatus.LOW] ?: 0)
                    ReportCount(stringResource(R.string.report_status_critical), counts[StockStatus.CRITICAL] ?: 0)
                    ReportCount(stringResource(R.string.report_status_out), counts[StockStatus.OUT_OF_STOCK] ?: 0)
                }
                // Each toggle gets its own switch state first and the other switch's state second.
                ReportSwitch("只看低库存", showLowStockOnly.value, LowStockOnlyToggle(showLowStockOnly, showOutOfStockOnly), "low_stock_only")
                ReportSwitch("只看缺货", showOutOfStockOnly.value, OutOfStockOnlyToggle(showOutOfStockOnly, showLowStockOnly), "out_of_stock_only")
            }
            // Only the list part is replaced by the empty message. The header with counts and
            // switches stays above it.
            if (shown.isEmpty()) {
                item { Text(stringResource(R.string.report_no_records), color = colors.textSecondary) }
            }
            // Product ids are the keys here, so they must be unique, as on the management screen.
            items(shown, key = { it.id }) { product ->
                Card(
                    onClick = { navController.navigate("product_detail/${product.id}") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(product.managementDisplayName(), modifier = Modifier.weight(1f), color = colors.textPrimary)
                        Text(
                            "${product.stock}${product.unit}",
                            color = when (product.stockStatus()) {
                                StockStatus.SUFFICIENT -> colors.success
                                StockStatus.LOW -> colors.warning
                                else -> colors.error
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

// Low stock means LOW or CRITICAL by the product's own thresholds; out of stock means none left.
// The two switches exclude each other, so at most one filter applies.
internal fun stockReportFilter(products: List<Product>, lowStockOnly: Boolean, outOfStockOnly: Boolean): List<Product> =
    products.filter { product ->
        val status = product.stockStatus()
        // The branches are tested in order, so if both flags were true only out-of-stock products
        // would pass. For example, with statuses LOW, OUT_OF_STOCK and SUFFICIENT, that case keeps
        // just the second product.
        when {
            outOfStockOnly -> status == StockStatus.OUT_OF_STOCK
            // With both flags false every product passes, and the report lists all of them.
            lowStockOnly -> status == StockStatus.LOW || status == StockStatus.CRITICAL
            else -> true
        }
    }

/**
 * Shows a status count as a large bold number above a small label, centred in its column.
 */
@Composable
private fun ReportCount(label: String, count: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = AppTheme.colors.textPrimary)
        Text(label, fontSize = 12.sp, color = AppTheme.colors.textSecondary)
    }
}

/**
 * A labelled switch row. The test tag is set on the `Switch` itself, not on the row.
 */
@Composable
private fun ReportSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    // The label's weight takes the free width, pushing the switch to the row's end.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = AppTheme.colors.textPrimary)
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}
