/*
 * Lists every product from `ProductRepository` with stock actions and links to related stock
 * screens. The product list is re-read only when the refresh trigger's value changes, and
 * confirming the stock dialog increments that trigger. Warehouses come from a collected flow
 * instead, so the enabled-warehouse count follows that flow on its own. Header buttons open the
 * stock dialog with no product, while each row's stock actions receive the product and the shared
 * dialog states. The stock and warehouse dialogs are drawn after the Scaffold, each controlled by
 * its own boolean state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.theme.AppTheme

// 库存管理：入库/出库、仓库管理、各商品库存，及记录 / 报表 / 保质期入口
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockManagementScreen(navController: NavController) {
    val colors = AppTheme.colors
    // Used as a counter: `onConfirm` below does `+= 1` on its value, and that value is the key for
    // re-reading products.
    val refreshTrigger = rememberStockRecordRefresh()
    // `getAllProducts` runs only when the trigger value changes, not on every recomposition.
    val products = remember(refreshTrigger.value) { ProductRepository.getAllProducts() }
    val warehouses by WarehouseRepository.warehouses.collectAsState()
    // These three states are shared by the header buttons, the row actions and the dialog. Null
    // means the dialog opens with no product prefilled.
    val selectedStockProduct = remember { mutableStateOf<Product?>(null) }
    // true opens the dialog for inbound stock, false for outbound.
    val stockDialogInbound = remember { mutableStateOf(true) }
    val showStockOperationDialog = remember { mutableStateOf(false) }
    val showWarehouseDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("库存管理") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The back icon has no description.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    TextButton(onClick = { showWarehouseDialog.value = true }) {
                        // The top-bar action only sets the flag. The warehouse dialog itself is
                        // drawn at the bottom of this function.
                        Text(stringResource(R.string.warehouse_management_title))
                    }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("stock_management_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header is a single lazy item holding the chips, the warehouse count and the two
            // stock buttons, so it scrolls away with the list.
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AssistChip(onClick = { navController.navigate("product_management") }, label = { Text("商品管理") })
                    AssistChip(onClick = { navController.navigate("inventory") }, label = { Text(stringResource(R.string.product_stock_history)) })
                    AssistChip(onClick = { navController.navigate("stock_report") }, label = { Text("库存报表") })
                    AssistChip(onClick = { navController.navigate("product_expiry") }, label = { Text(stringResource(R.string.expiry_list_title)) })
                }
                // Only enabled warehouses are counted, e.g. three warehouses with one disabled
                // show 2.
                Text(
                    stringResource(R.string.warehouse_count_short, warehouses.count { it.enabled }),
                    color = colors.textSecondary
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The header buttons clear any product left over from a row action and set the
                    // direction before raising the dialog flag, so the dialog opens unprefilled in
                    // the chosen direction.
                    Button(onClick = { selectedStockProduct.value = null; stockDialogInbound.value = true; showStockOperationDialog.value = true }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_in))
                    }
                    Button(onClick = { selectedStockProduct.value = null; stockDialogInbound.value = false; showStockOperationDialog.value = true }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_out))
                    }
                }
            }
            // Keys are product ids, which keeps item state tied to a product across re-reads.
            // `LazyColumn` throws if two products share an id.
            items(products, key = { it.id }) { product ->
                ProductListItem(
                    product = product,
                    onClick = { navController.navigate("product_detail/${product.id}") },
                    onDelete = { ProductRepository.deleteProduct(product.id) },
                    onStockInClick = ProductListScreenStockInAction(product, selectedStockProduct, stockDialogInbound, showStockOperationDialog),
                    onStockOutClick = ProductListScreenStockOutAction(product, selectedStockProduct, stockDialogInbound, showStockOperationDialog)
                )
            }
        }
    }

    // Dismissing only hides the dialog. Confirming also bumps the trigger, so the product list is
    // fetched again with updated stock.
    if (showStockOperationDialog.value) {
        StockOperationDialog(
            isInbound = stockDialogInbound.value,
            prefilledProduct = selectedStockProduct.value,
            onDismiss = { showStockOperationDialog.value = false },
            onConfirm = {
                showStockOperationDialog.value = false
                refreshTrigger.value += 1
            }
        )
    }
    // Closing this dialog does not touch the refresh trigger. Warehouse changes reach the screen
    // through the collected flow.
    if (showWarehouseDialog.value) {
        WarehouseManagementDialog(onDismiss = { showWarehouseDialog.value = false })
    }
}
