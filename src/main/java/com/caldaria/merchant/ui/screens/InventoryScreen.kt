/*
 * Lists stock in/out records, newest first, filtered by product name, with dialogs to add an
 * inbound or outbound record, view a record, edit it, or reverse it. rememberStockRecordRefresh
 * supplies an Int counter that repository observers and confirmed dialogs increment. The record
 * list is re-read from StockRepository only when that counter changes, while the name filter is
 * applied on every recomposition. The detail, edit and reversal dialogs share the selectedRecord
 * and recordToDelete holders with this screen and increment the same counter after a change.
 */
package com.caldaria.merchant.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.signedQuantityText
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.ui.theme.AppTheme

// 出入库记录：搜索、入库/出库、查看详情、冲销手工记录
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryScreen(navController: NavController) {
    val colors = AppTheme.colors
    val refreshTrigger = rememberStockRecordRefresh()
    var searchQuery by remember { mutableStateOf("") }
    // This is a three-way switch: null hides the operation dialog, true opens it for inbound and
    // false for outbound.
    var stockDialogInbound by remember { mutableStateOf<Boolean?>(null) }
    val selectedRecord = remember { mutableStateOf<StockRecord?>(null) }
    val recordToDelete = remember { mutableStateOf<StockRecord?>(null) }
    var showLegacyPurchases by remember { mutableStateOf(false) }

    // The sorted list is cached per counter value, and only the filter runs on each keystroke. The
    // query is trimmed and matched case-insensitively, so " urea " finds "Urea 50kg".
    val records = remember(refreshTrigger.value) {
        StockRepository.getAllRecords().sortedByDescending { it.timestamp }
    }.filter { searchQuery.isBlank() || it.productName.contains(searchQuery.trim(), ignoreCase = true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.product_stock_history)) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    TextButton(onClick = { showLegacyPurchases = true }) { Text("历史进货单") }
                }
            )
        },
        containerColor = colors.pageBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).testTag("stock_record_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The buttons and search field form the first lazy item, so they scroll together with
            // the records.
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { stockDialogInbound = true }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_in))
                    }
                    Button(onClick = { stockDialogInbound = false }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.stock_out))
                    }
                }
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    placeholder = { Text(stringResource(R.string.stock_search_hint)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
            }
            stockRecordItems(records, selectedRecord)
        }
    }

    // A confirm closes the dialog and increments the counter, which forces a re-read even if no
    // observer fires.
    stockDialogInbound?.let { inbound ->
        StockOperationDialog(
            isInbound = inbound,
            onDismiss = { stockDialogInbound = null },
            onConfirm = {
                stockDialogInbound = null
                refreshTrigger.value += 1
            }
        )
    }
    StockRecordDialogs(selectedRecord, recordToDelete, refreshTrigger)
    if (showLegacyPurchases) LegacyPurchaseDialog(onDismiss = { showLegacyPurchases = false })
}

// Bumped on every StockRepository or ProductRepository change, so lists reload.
@Composable
internal fun rememberStockRecordRefresh(): MutableState<Int> {
    val refreshTrigger = remember { mutableStateOf(0) }
    // The Unit key registers the observer once per composition of this helper. It is removed from
    // both repositories on dispose, so a screen that has left no longer receives updates.
    DisposableEffect(Unit) {
        // A single observer object is shared by both repositories, so a change in either one
        // increments the same counter.
        val observer = RepositoryObserver(refreshTrigger)
        StockRepository.addObserver(observer)
        ProductRepository.addObserver(observer)
        onDispose {
            StockRepository.removeObserver(observer)
            ProductRepository.removeObserver(observer)
        }
    }
    return refreshTrigger
}

internal fun LazyListScope.stockRecordItems(records: List<StockRecord>, selectedRecord: MutableState<StockRecord?>) {
    // With no records, only the placeholder is added; the items call below then adds nothing.
    if (records.isEmpty()) {
        item { Text(stringResource(R.string.report_no_records), color = AppTheme.colors.textSecondary) }
    }
    // Keying by record id keeps each card's identity when filtering or a reload changes positions.
    items(records, key = { it.id }) { record ->
        StockRecordCard(
            record = record,
            product = ProductRepository.getProductById(record.productId),
            onClick = { selectedRecord.value = record }
        )
    }
}

// Detail of the tapped record. A manual record can be edited or reversed; reversal asks first and
// goes through RecordReversalAction (online: the server's atomic reversal; offline: local delete).
@Composable
internal fun StockRecordDialogs(
    selectedRecord: MutableState<StockRecord?>,
    recordToDelete: MutableState<StockRecord?>,
    refreshTrigger: MutableState<Int>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var recordToEdit by remember { mutableStateOf<StockRecord?>(null) }
    // Whether the record can be edited decides both callbacks. For a record that is not editable,
    // the detail dialog receives null for edit and for delete.
    selectedRecord.value?.let { record ->
        val editable = StockRepository.canEditManualRecord(record)
        StockRecordDetailDialog(
            record = record,
            product = ProductRepository.getProductById(record.productId),
            onDismiss = { selectedRecord.value = null },
            onEdit = if (editable) ({ recordToEdit = record }) else null,
            onDelete = if (editable) ({ recordToDelete.value = record }) else null
        )
    }
    // The edit dialog closes whether or not the update succeeds. A null from updateManualRecord
    // shows a toast instead of incrementing the counter.
    recordToEdit?.let { record ->
        ManualStockRecordEditDialog(
            record = record,
            onDismiss = { recordToEdit = null },
            onConfirm = { quantity, reason, note ->
                val updated = StockRepository.updateManualRecord(record.id, quantity, reason, note)
                recordToEdit = null
                if (updated != null) refreshTrigger.value += 1
                else Toast.makeText(context, context.getString(R.string.auto_l10n_8a28e976f0ef), Toast.LENGTH_SHORT).show()
            }
        )
    }
    // ApiConfig.isConfigured() is evaluated when this dialog composes, not at click time, and it
    // chooses the reversal path passed to RecordReversalAction.
    recordToDelete.value?.let { record ->
        AlertDialog(
            onDismissRequest = { recordToDelete.value = null },
            title = { Text(record.productName) },
            text = { Text(record.signedQuantityText()) },
            confirmButton = {
                TextButton(
                    onClick = RecordReversalAction(ApiConfig.isConfigured(), scope, record, context, recordToDelete, refreshTrigger),
                    modifier = Modifier.testTag("confirm_reversal")
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { recordToDelete.value = null }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}
