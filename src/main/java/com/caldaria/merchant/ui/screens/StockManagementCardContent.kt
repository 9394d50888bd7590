/*
 * Renders a card that applies one signed quantity to the stock of the products whose batch id is
 * in the caller's selection. The user picks add or remove with two chips, types a quantity and
 * confirms. Errors show under the quantity field or as a toast. Dialog visibility, the selection,
 * the progress flag and the current product's stock and order stock are MutableState values owned
 * by the caller, and this composable both reads and writes them. On confirm, only the current
 * product's counters change, which are then reported through onStockUpdate before the dialog is
 * closed.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 库存管理卡片内容
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StockManagementCardContent(
    showBatchOpDialog: MutableState<Boolean>,
    allProducts: List<Product>,
    coroutineScope: CoroutineScope,
    batchSelected: MutableState<Set<String>>,
    stockOperationInProgress: MutableState<Boolean>,
    product: Product,
    onStockUpdate: (Int, Int) -> Unit,
    context: Context,
    currentStock: MutableState<Int>,
    currentOrderStock: MutableState<Int>
) {
    // Mode, text inputs and error are remembered locally, so they survive recomposition but not
    // removal from composition. The mode defaults to INCREMENT.
    var operationType by remember { mutableStateOf(StockOperationType.INCREMENT) }
    // Raw field text; it is parsed only when Confirm is pressed, so any text can sit here while
    // typing.
    var quantity1 by remember { mutableStateOf("") }
    var quantity2 by remember { mutableStateOf("") }
    // Null means no error. Confirm's checks set it, and any edit of quantity1 clears it again.
    var batchNumber1Error by remember { mutableStateOf<String?>(null) }
    // Strings are resolved here because stringResource is composable and cannot be called from
    // inside the non-composable onClick lambda below.
    val invalidQtyText = stringResource(R.string.product_invalid_qty)
    val noSelectedText = stringResource(R.string.product_no_selected)
    val stockInsufficientText = stringResource(R.string.product_stock_insufficient)

    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title follows the selected chip, switching between the batch-in and batch-out
        // strings.
        Text(
            text = stringResource(if (operationType == StockOperationType.INCREMENT) R.string.product_batch_in else R.string.product_batch_out),
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = operationType == StockOperationType.INCREMENT,
                onClick = { operationType = StockOperationType.INCREMENT },
                label = { Text("+") }
            )
            Spacer(modifier = Modifier.width(8.dp))
            FilterChip(
                selected = operationType == StockOperationType.DECREMENT,
                onClick = { operationType = StockOperationType.DECREMENT },
                label = { Text("-") }
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This "-" button clears the field rather than subtracting one.
            IconButton(onClick = { quantity1 = "" }) { Text("-", fontWeight = FontWeight.Bold) }
            OutlinedTextField(
                value = quantity1,
                onValueChange = {
                    quantity1 = it
                    batchNumber1Error = null
                },
                modifier = Modifier.width(100.dp),
                label = { Text(stringResource(R.string.product_batch_quantity)) },
                supportingText = { if (batchNumber1Error != null) Text(batchNumber1Error ?: "") },
                isError = batchNumber1Error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Sets the text to "0". Confirm treats any value <= 0 as invalid, so it would then
            // show invalidQtyText.
            IconButton(onClick = { quantity1 = "0" }) { Text("0", fontWeight = FontWeight.Bold) }
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = quantity2,
            onValueChange = { quantity2 = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.product_scan_or_manual)) },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only hides the dialog and changes no stock.
            TextButton(onClick = { showBatchOpDialog.value = false }) { Text(stringResource(R.string.product_button_cancel)) }
            Spacer(modifier = Modifier.width(8.dp))
            // Checks run in order. Empty text returns silently. Text that does not parse
            // (including values too large for Int) or is <= 0 sets the field error. A selection
            // that matches no product shows a toast. Last comes the stock check, e.g. stock 3 with
            // remove 5 gives 3 + (-5) = -2 < 0, which stops with stockInsufficientText.
            Button(onClick = {
                if (quantity1.isEmpty()) return@Button
                val quantityValue = quantity1.toIntOrNull()
                if (quantityValue == null || quantityValue <= 0) {
                    batchNumber1Error = invalidQtyText
                    return@Button
                }
                val targetIds = batchSelected.value
                val list = allProducts.filter { it.batchId in targetIds }
                if (list.isEmpty()) {
                    // A toast is used because this problem concerns the selection, not the
                    // quantity field.
                    Toast.makeText(context, noSelectedText, Toast.LENGTH_LONG).show()
                    return@Button
                }
                val delta = if (operationType == StockOperationType.INCREMENT) quantityValue else -quantityValue
                // The shown stock only changes when the current product is part of the batch
                val includesCurrent = list.any { it.batchId == product.batchId }
                if (includesCurrent && currentStock.value + delta < 0) {
                    // Nothing has been changed yet at this point, so returning leaves every
                    // counter as it was.
                    batchNumber1Error = stockInsufficientText
                    return@Button
                }
                stockOperationInProgress.value = true
                coroutineScope.launch {
                    if (includesCurrent) {
                        // Both counters shift by the same delta, e.g. stock 10 and order stock 4
                        // with delta -3 become 7 and 1, and onStockUpdate(7, 1) is called with the
                        // new values.
                        currentStock.value += delta
                        currentOrderStock.value += delta
                        onStockUpdate(currentStock.value, currentOrderStock.value)
                    }
                    stockOperationInProgress.value = false
                    // Both inputs are reset so the next batch operation starts empty, and then the
                    // dialog is closed.
                    quantity1 = ""
                    quantity2 = ""
                    showBatchOpDialog.value = false
                }
            }) { Text(stringResource(R.string.product_button_confirm)) }
        }
    }
}
