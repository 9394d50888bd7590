/*
 * Lists all products with a search box, per-row stock-in, stock-out and delete actions, and an
 * export of the visible rows to an .xlsx document. The list is kept in a state seeded from
 * ProductRepository and reloaded whenever RepositoryObserver bumps the counter that the reload is
 * keyed on. Search filtering is recomputed from that list on every composition, and the export
 * uses the filtered result. The helper functions below are the state changes that row and dialog
 * callbacks perform: opening the shared stock dialog, deleting a row and reloading the list.
 */
package com.caldaria.merchant.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.ExcelUtils

// 商品管理：搜索、入库/出库、删除、导出 Excel
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductManagementScreen(navController: NavController) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Bumped by RepositoryObserver on every ProductRepository change, which reloads the list.
    val refreshTrigger = remember { mutableStateOf(0) }
    // Holds the unfiltered list; the search filter reads this state, not the repository, so typing
    // never queries the repository.
    val products = remember { mutableStateOf(ProductRepository.getAllProducts()) }
    val isLoading = remember { mutableStateOf(false) }
    val selectedStockProduct = remember { mutableStateOf<Product?>(null) }
    // Direction for the shared stock dialog, true for stock-in; it only matters once
    // showStockOperationDialog is raised.
    val stockDialogInbound = remember { mutableStateOf(true) }
    val showStockOperationDialog = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Keyed on Unit, so the observer is added once when the screen enters composition and removed
    // when it leaves, and then receives no further changes.
    DisposableEffect(Unit) {
        val observer = RepositoryObserver(refreshTrigger)
        ProductRepository.addObserver(observer)
        onDispose { ProductRepository.removeObserver(observer) }
    }
    val trigger = refreshTrigger.value
    // remember is used for its side effect: the block runs on the first composition and again each
    // time the counter changes, replacing the list with a fresh repository read; the returned
    // value is unused.
    remember(trigger) { products.value = ProductRepository.getAllProducts(); trigger }

    // Name, brand, code and specification are searched, ignoring case.
    val filteredProducts = products.value.filter { product ->
        searchQuery.isBlank() || listOfNotNull(product.name, product.brand, product.productCode, product.specification)
            .any { it.contains(searchQuery.trim(), ignoreCase = true) }
    }

    // Opens the system create-document picker for an .xlsx file; the uri is null when the user
    // cancels, and then nothing is written.
    val exportProductsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri ->
        if (uri != null) {
            val ok = ExcelUtils.exportProductsToExcel(context, filteredProducts, uri)
            // Reports the outcome of exporting the current search result rather than the full
            // list; the failure string is formatted with an empty detail argument.
            Toast.makeText(
                context,
                if (ok) context.getString(R.string.product_export_success) else context.getString(R.string.product_export_fail, ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("商品管理") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { navController.navigate("product_create") }) {
                        Icon(Icons.Default.Add, contentDescription = "新增商品")
                    }
                    Box {
                        IconButton(onClick = { showMenu.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("导出 Excel") },
                                onClick = ExportProductsClick(exportProductsLauncher, showMenu)
                            )
                        }
                    }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("product_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    placeholder = { Text(stringResource(R.string.product_search_hint)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("product_search")
                )
            }
            // Keys rows by product id so they keep their state across filtering; ids must be
            // unique in the list, because LazyColumn rejects duplicate keys.
            items(filteredProducts, key = { it.id }) { product ->
                ProductListItem(
                    product = product,
                    onClick = { navController.navigate("product_detail/${product.id}") },
                    onDelete = ProductListScreenDeleteAction(product, isLoading, products),
                    onStockInClick = ProductListScreenStockInAction(product, selectedStockProduct, stockDialogInbound, showStockOperationDialog),
                    onStockOutClick = ProductListScreenStockOutAction(product, selectedStockProduct, stockDialogInbound, showStockOperationDialog)
                )
            }
        }
    }

    // One dialog serves every row; it reads the product and direction that the row action wrote
    // just before raising the flag.
    if (showStockOperationDialog.value) {
        StockOperationDialog(
            isInbound = stockDialogInbound.value,
            prefilledProduct = selectedStockProduct.value,
            onDismiss = { showStockOperationDialog.value = false },
            onConfirm = ProductListStockRefreshDismissAction(showStockOperationDialog, selectedStockProduct, isLoading, products)
        )
    }
}

internal fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

// The product, then the direction, are set before the dialog flag is raised.
internal fun openStockOperation(
    selectedStockProduct: MutableState<Product?>,
    stockDialogInbound: MutableState<Boolean>,
    showStockOperationDialog: MutableState<Boolean>,
    product: Product,
    inbound: Boolean
) {
    selectedStockProduct.value = product
    stockDialogInbound.value = inbound
    showStockOperationDialog.value = true
}

// Soft-deletes through the repository (which queues the cloud sync) and drops it from the list.
internal fun deleteProduct(
    isLoading: MutableState<Boolean>,
    products: MutableState<List<Product>>,
    product: Product
) {
    isLoading.value = true
    // The list changes only when the repository reports success; on failure it stays as it was.
    if (ProductRepository.deleteProduct(product.id)) {
        // Matches by id rather than by object identity, so a reloaded copy of the product is
        // removed too, along with any other entry sharing that id.
        products.value = products.value.filterNot { it.id == product.id }
    }
    isLoading.value = false
}

internal fun refreshData(isLoading: MutableState<Boolean>, products: MutableState<List<Product>>) {
    isLoading.value = true
    // Replaces the whole list with a fresh repository read, the same reload that the refresh
    // counter triggers in the screen.
    products.value = ProductRepository.getAllProducts()
    isLoading.value = false
}
