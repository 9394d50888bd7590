/*
 * Shows one product's detail screen: it loads the product and its stock records from the
 * repositories, lists the records newest first, and hosts the stock-in, stock-out, transfer, batch
 * and record dialogs. All of these share one refresh counter. Each dialog's success callback
 * increments it, and because the product and record reads are remembered with that counter as a
 * key, the next composition rereads them. Sales records come from the order repository and are
 * shown only while the sales toggle is on. Export results come back through a message state, which
 * a launched effect turns into a toast.
 */
package com.caldaria.merchant.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.Product
import java.text.SimpleDateFormat
import java.util.Locale
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.ui.theme.AppTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// 商品详情：库存摘要、入库/出库、调拨、库存流水、出入库记录（冲销与 CSV 导出）
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(navController: NavController, productId: String) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Counter whose value keys the product and record reads below; incrementing it is how every
    // dialog on this screen forces a reload.
    val refreshTrigger = rememberStockRecordRefresh()
    // Null when the id is unknown; the Scaffold body then shows only the empty message, and the
    // edit action is hidden.
    val product = remember(productId, refreshTrigger.value) { ProductRepository.getProductById(productId) }
    val records = remember(productId, refreshTrigger.value) {
        // Sorted by timestamp descending so the newest movement comes first, e.g. records at 10:00
        // and 09:00 list 10:00 first.
        StockRepository.getRecordsByProductId(productId).sortedByDescending { it.timestamp }
    }
    // Null keeps the stock dialog closed; true opens it for stock-in and false for stock-out, so
    // one state both shows and configures the dialog.
    var stockDialogInbound by remember { mutableStateOf<Boolean?>(null) }
    val showTransferDialog = remember { mutableStateOf(false) }
    val selectedTabletProduct = remember { mutableStateOf<Product?>(null) }
    val selectedRecord = remember { mutableStateOf<StockRecord?>(null) }
    val recordToDelete = remember { mutableStateOf<StockRecord?>(null) }
    val exportMsg = remember { mutableStateOf("") }
    val showSalesRecords = remember { mutableStateOf(false) }
    val showBatchDialog = remember { mutableStateOf(false) }
    // Sales of this product from orders that were neither cancelled nor returned, newest first.
    val salesRecords = remember(productId, showSalesRecords.value) {
        OrderRepository.getAllOrders()
            .filter(ProductSalesActiveFilter)
            .flatMap { order -> order.items.filter(ProductSalesItemFilter(productId)).map(ProductSalesRecordMapper(order)) }
            .sortedByDescending { it.createdAt }
    }

    // Runs again for each new message. After the toast it clears the state, which reruns the
    // effect once with a blank value that the guard ignores, and lets an identical message show
    // again later.
    LaunchedEffect(exportMsg.value) {
        if (exportMsg.value.isNotBlank()) {
            Toast.makeText(context, exportMsg.value, Toast.LENGTH_SHORT).show()
            exportMsg.value = ""
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(product?.managementDisplayName().orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (product != null) {
                        IconButton(onClick = { navController.navigate("product_edit/${product.id}") }) {
                            Icon(Icons.Default.Edit, contentDescription = null)
                        }
                    }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        if (product == null) {
            Text(
                stringResource(R.string.report_no_records),
                color = colors.textSecondary,
                modifier = Modifier.padding(padding).padding(24.dp)
            )
            // Ends only the content lambda, so the list is skipped while the dialog code after the
            // Scaffold still composes.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = colors.cardBackground)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(product.managementDisplayName(), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                        // Price and unit are printed as stored, e.g. price 12.5 with unit kg gives
                        // ¥12.5/kg.
                        Text("¥${product.price}/${product.unit}", color = colors.primary)
                        ProductInventorySummary(product = product, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { stockDialogInbound = true }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_in))
                    }
                    OutlinedButton(onClick = { stockDialogInbound = false }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_out))
                    }
                    OutlinedButton(onClick = ShowTransferDialogClick(showTransferDialog), modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.warehouse_action_transfer))
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = OpenProductFlow(false, product, navController, selectedTabletProduct),
                        modifier = Modifier.weight(1f)
                    ) { Text("库存流水") }
                    OutlinedButton(
                        onClick = StockHistoryExporter(
                            product, context, records,
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()),
                            exportMsg
                        ),
                        modifier = Modifier.weight(1f)
                    ) { Text(stringResource(R.string.product_history_export)) }
                    OutlinedButton(
                        onClick = showSalesRecordsAction(showSalesRecords),
                        modifier = Modifier.weight(1f)
                    ) { Text("销售记录") }
                }
                OutlinedButton(onClick = { showBatchDialog.value = true }, modifier = Modifier.fillMaxWidth()) { Text("批量出入库") }
                // The count sits in the same item as the buttons; the sales rows themselves are
                // added below as separate list items.
                if (showSalesRecords.value) SalesRecordsCount(salesRecords)
            }
            if (showSalesRecords.value) {
                // The helper returns a function that is called with this list scope, which lets it
                // add each sales record as its own row in the LazyColumn; dates use the device
                // locale.
                ProductSalesRecordsLazyContent(salesRecords, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()))(this)
            }
            item {
                Text(
                    stringResource(R.string.product_stock_history),
                    fontWeight = FontWeight.Bold,
                    color = colors.textPrimary,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            // Record rows share selectedRecord with StockRecordDialogs at the end of the screen,
            // which reads it to open the record dialogs.
            stockRecordItems(records, selectedRecord)
        }
    }

    // The product stays fixed because allowProductChange is false. Confirm closes the dialog by
    // resetting the state to null and then bumps the counter to reload stock.
    stockDialogInbound?.let { inbound ->
        StockOperationDialog(
            isInbound = inbound,
            prefilledProduct = product,
            allowProductChange = false,
            onDismiss = { stockDialogInbound = null },
            onConfirm = {
                stockDialogInbound = null
                refreshTrigger.value += 1
            }
        )
    }
    // Also requires a product, since the transfer dialog is given a non-null one.
    if (showTransferDialog.value && product != null) {
        WarehouseTransferDialog(
            product = product,
            initialFromWarehouseId = null,
            onDismiss = { showTransferDialog.value = false },
            onSuccess = {
                showTransferDialog.value = false
                refreshTrigger.value += 1
            }
        )
    }
    // Receives the counter so that record changes made in these dialogs reload the list;
    // recordToDelete is used only by these dialogs.
    StockRecordDialogs(selectedRecord, recordToDelete, refreshTrigger)
    // The batch callback ignores both of its arguments and only bumps the counter.
    if (product != null) ProductBatchStockDialogs(product, showBatchDialog) { _, _ -> refreshTrigger.value += 1 }
}
