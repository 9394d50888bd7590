/*
 * Runs a two-step batch stock flow. The caller's showBatchDialog opens a product picker that edits
 * a set of selected ids, and its confirm swaps that flag for the internal showBatchOpDialog, which
 * collects direction, quantity and reason. The apply button then hands the resolved messages, the
 * product list, the state holders and onStockUpdate to BatchStockApplyClick. All inputs live in
 * remember blocks with no key, so selection, quantity and reason persist between openings while
 * this composable stays in composition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.getEffectiveOrderStock
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppTheme

// 批量出入库：先选商品（本商品已选），再填方向、数量与原因；BatchStockApplyClick 逐个商品原子调整
@Composable
internal fun ProductBatchStockDialogs(
    product: Product,
    showBatchDialog: MutableState<Boolean>,
    onStockUpdate: (stock: Int, orderStock: Int) -> Unit
) {
    val context = LocalContext.current
    // Bound to this composable's lifetime and passed to BatchStockApplyClick; leaving composition
    // cancels whatever is launched on it.
    val coroutineScope = rememberCoroutineScope()
    // Read again each time the selection opens, so the stock checks use the latest figures.
    val allProducts = remember(showBatchDialog.value) { ProductRepository.getAllProducts() }
    // Seeded with this product's id only at first composition; deselections and extra picks
    // survive closing and reopening the picker.
    val batchSelected = remember { mutableStateOf(setOf(product.id)) }
    val showBatchOpDialog = remember { mutableStateOf(false) }
    // The apply button is enabled only while this is false, which blocks a second tap.
    // BatchStockApplyClick is the only code here that receives it and can change it.
    val stockOperationInProgress = remember { mutableStateOf(false) }
    // Inbound is the starting direction.
    val opType = remember { mutableStateOf(StockOperationType.INCREMENT) }
    // Kept as raw text. Parsing and checking happen in BatchStockApplyClick, which is given the
    // invalid-quantity message for that purpose.
    val quantity = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    // An empty string means no error, and any edit to the quantity clears it.
    val error = remember { mutableStateOf("") }
    // Seeded once from product at first composition and not read again when product changes. These
    // holders are only handed to BatchStockApplyClick together with onStockUpdate.
    val currentStock = remember { mutableStateOf(product.stock) }
    val currentOrderStock = remember { mutableStateOf(product.getEffectiveOrderStock()) }

    // Cancel, back and tapping outside only lower the flag, so the selection is kept for the next
    // opening.
    if (showBatchDialog.value) {
        AlertDialog(
            onDismissRequest = { showBatchDialog.value = false },
            title = { Text(stringResource(R.string.product_batch_select)) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                    // The stock in each row comes from the list read when the picker opened, and
                    // it is not refreshed while the picker stays open.
                    items(allProducts, key = { it.id }) { p ->
                        val checked = p.id in batchSelected.value
                        Row(
                            modifier = Modifier.fillMaxWidth().toggleable(checked) {
                                // toggleable passes the new checked value. Set addition and
                                // removal keep the ids unique, and the current product can be
                                // deselected like any other.
                                batchSelected.value = if (it) batchSelected.value + p.id else batchSelected.value - p.id
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null callback makes the Checkbox display-only, so the whole row is
                            // one tap target handled by toggleable above.
                            Checkbox(checked = checked, onCheckedChange = null)
                            Text("${p.managementDisplayName()}（${p.stock}${p.unit}）")
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (batchSelected.value.isNotEmpty()) {
                        // An empty selection does nothing. Both flags change in one click handler,
                        // so the picker and the operation dialog swap in the same recomposition.
                        showBatchDialog.value = false
                        showBatchOpDialog.value = true
                    }
                }) { Text(stringResource(R.string.product_button_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showBatchDialog.value = false }) { Text(stringResource(R.string.product_button_cancel)) }
            }
        )
    }

    if (showBatchOpDialog.value) {
        // Derived on each composition, so switching chips changes both the title and which chip
        // shows as selected.
        val inbound = opType.value == StockOperationType.INCREMENT
        // Dismissal and the Cancel button use the same action type on the same flag, so both close
        // the dialog the same way. The entered values stay in their holders.
        Dialog(onDismissRequest = HideBatchOpDialogAction(showBatchOpDialog)) {
            Card(colors = CardDefaults.cardColors(containerColor = AppTheme.colors.cardBackground)) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (inbound) R.string.product_batch_in else R.string.product_batch_out), fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Changing direction keeps the typed quantity and reason.
                        FilterChip(selected = inbound, onClick = { opType.value = StockOperationType.INCREMENT }, label = { Text("+") })
                        FilterChip(selected = !inbound, onClick = { opType.value = StockOperationType.DECREMENT }, label = { Text("-") })
                    }
                    // KeyboardType.Number only chooses the keyboard. Non-digit text can still
                    // reach quantity and is left for BatchStockApplyClick to reject.
                    OutlinedTextField(
                        value = quantity.value,
                        onValueChange = { quantity.value = it; error.value = "" },
                        label = { Text(stringResource(R.string.product_batch_quantity)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        label = { Text(stringResource(R.string.reason)) },
                        singleLine = true
                    )
                    // Shown under the inputs only while error holds text.
                    if (error.value.isNotEmpty()) Text(error.value, color = AppTheme.colors.error)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = HideBatchOpDialogAction(showBatchOpDialog)) { Text(stringResource(R.string.product_button_cancel)) }
                        // The messages are resolved here because stringResource can only be called
                        // during composition, not inside the click. The arguments are positional,
                        // so their order must match BatchStockApplyClick's parameters.
                        Button(
                            onClick = BatchStockApplyClick(
                                stringResource(R.string.product_invalid_qty), allProducts, stringResource(R.string.product_no_selected),
                                stringResource(R.string.product_stock_insufficient), coroutineScope, quantity, error, batchSelected, opType,
                                stockOperationInProgress, product, onStockUpdate, context, reason, showBatchOpDialog, currentStock, currentOrderStock
                            ),
                            enabled = !stockOperationInProgress.value
                        ) { Text(stringResource(R.string.product_button_confirm)) }
                    }
                }
            }
        }
    }
}
