/*
 * Lets the user change the quantities and remark of an existing return record in an alert dialog.
 * Quantities are held as text in a map keyed by orderItemId, seeded from the record through
 * formatReturnQty. They are parsed to numbers only when Save is pressed. onSave then receives a
 * copy of the record holding just the items with a positive quantity and the trimmed remark.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * Edits a return record already on the order: the returned quantity of each item and the remark.
 * A quantity of zero drops the item; a record left with no item, or a quantity that is not a
 * number, cannot be saved.
 */
@Composable
fun EditReturnDialog(
    record: ReturnRecord,
    onSave: (ReturnRecord) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Keyed on record.id, so the edit state is rebuilt when a record with a different id is passed
    // but survives recomposition with the same one. The same holds for remark and error below.
    val quantities = remember(record.id) {
        mutableStateOf(record.items.associate { it.orderItemId to formatReturnQty(it.quantity) })
    }
    val remark = remember(record.id) { mutableStateOf(record.remark) }
    val error = remember(record.id) { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑退货记录") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                record.items.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.productName, modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = quantities.value[item.orderItemId].orEmpty(),
                            onValueChange = { value ->
                                if (value.isEmpty() || value.matches(Regex("^\\d*\\.?\\d*$"))) {
                                    // Adding the pair builds a new map, and assigning that map to
                                    // the state is what triggers recomposition. Any earlier error
                                    // is cleared on each accepted edit.
                                    quantities.value = quantities.value + (item.orderItemId to value)
                                    error.value = ""
                                }
                            },
                            modifier = Modifier.width(96.dp),
                            singleLine = true,
                            suffix = { Text(item.unit) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
                OutlinedTextField(
                    value = remark.value,
                    onValueChange = { remark.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") }
                )
                if (error.value.isNotEmpty()) Text(error.value, color = colors.error)
            }
        },
        confirmButton = {
            Button(onClick = {
                val parsed = record.items.map { item -> item to quantities.value[item.orderItemId]?.toDoubleOrNull() }
                val items = parsed.mapNotNull { (item, qty) -> qty?.takeIf { it > 0.0 }?.let { item.copy(quantity = it) } }
                when {
                    // An empty field, or one holding only ".", parses to null and blocks saving
                    // before the zero check runs, so it is not read as zero. Quantities of 0 are
                    // left out of items; if that leaves none, the next branch blocks saving. For
                    // example, "0" and "2" save one item, while "0" and "0" do not save.
                    parsed.any { it.second == null } -> error.value = "请输入有效的数量"
                    items.isEmpty() -> error.value = "至少保留一件退货商品"
                    else -> onSave(record.copy(items = items, remark = remark.value.trim()))
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Whole quantities lose their decimal part for editing: 3.0 becomes "3", while 2.5 stays "2.5".
 */
private fun formatReturnQty(quantity: Double): String =
    if (quantity % 1.0 == 0.0) quantity.toLong().toString() else quantity.toString()
