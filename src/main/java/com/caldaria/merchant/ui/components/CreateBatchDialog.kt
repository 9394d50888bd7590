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
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderDeliveryProgress
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.theme.AppTheme
import java.util.UUID

/**
 * New delivery batch for an order: how much of each line still to deliver goes in this batch
 * (at most what is left), who delivers it and a remark. The batch is stored as pending and handed
 * to onCreated.
 */
@Composable
fun CreateBatchDialog(
    onDismiss: () -> Unit,
    onCreated: (DeliveryBatch) -> Unit,
    orderId: String,
    batchNumber: Int
) {
    val colors = AppTheme.colors
    val order = remember(orderId) { OrderRepository.getOrderById(orderId) }
    val lines = remember(order) { order?.let { OrderDeliveryProgress.lines(it) }.orEmpty().filter { it.remainingQuantity > 0 } }
    val quantities = remember(lines) { mutableStateOf(lines.associate { it.itemId to it.remainingQuantity.toString() }) }
    val deliveryPerson = remember { mutableStateOf("") }
    val remarks = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建第${batchNumber}批配送") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (lines.isEmpty()) Text("该订单没有待配送的商品", color = colors.textSecondary)
                lines.forEach { line ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${line.productName}（剩${line.remainingQuantity}${line.unit}）", modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = quantities.value[line.itemId].orEmpty(),
                            onValueChange = { value ->
                                if (value.all(Char::isDigit)) {
                                    quantities.value = quantities.value + (line.itemId to value)
                                    error.value = ""
                                }
                            },
                            modifier = Modifier.width(88.dp),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                }
                OutlinedTextField(
                    value = deliveryPerson.value,
                    onValueChange = { deliveryPerson.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("配送人") }
                )
                OutlinedTextField(
                    value = remarks.value,
                    onValueChange = { remarks.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") }
                )
                if (error.value.isNotEmpty()) Text(error.value, color = colors.error)
            }
        },
        confirmButton = {
            Button(
                enabled = order != null && lines.isNotEmpty(),
                onClick = {
                    val picked = lines.mapNotNull { line ->
                        val qty = quantities.value[line.itemId]?.toIntOrNull() ?: 0
                        if (qty <= 0) return@mapNotNull null
                        if (qty > line.remainingQuantity) {
                            error.value = "${line.productName}最多还能配送${line.remainingQuantity}${line.unit}"
                            return@Button
                        }
                        val source = order?.items?.firstOrNull { it.id == line.itemId }
                        source?.copy(quantity = qty.toDouble())
                            ?: OrderItem(line.itemId, line.productId, line.productName, 0.0, qty.toDouble(), line.unit)
                    }
                    if (picked.isEmpty()) {
                        error.value = "请填写本批配送数量"
                        return@Button
                    }
                    val batch = DeliveryBatch(
                        id = UUID.randomUUID().toString(),
                        batchNumber = batchNumber,
                        orderId = orderId,
                        items = picked,
                        deliveryStatus = DeliveryStatus.PENDING,
                        deliveryPerson = deliveryPerson.value.trim().ifBlank { null },
                        deliveryTime = null,
                        actualDeliveryTime = null,
                        remarks = remarks.value.trim()
                    )
                    DeliveryRepository.addDeliveryBatch(batch)
                    onCreated(batch)
                }
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
