package com.caldaria.merchant.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Cards and dialogs of the order detail screen. Each card is a rounded surface with a bold title
// row, like the return operations card in OrderDetailScreen.

@Composable
private fun OrderDetailSectionCard(
    title: String,
    action: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = AppTheme.colors
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                action()
            }
            content()
        }
    }
}

private fun formatDetailTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

private fun formatDetailQuantity(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

/** Customer name, phone (tap to dial) and address of the order. */
@Composable
internal fun CustomerInfoCard(order: Order, context: Context) {
    val colors = AppTheme.colors
    OrderDetailSectionCard(stringResource(R.string.delivery_customer_info)) {
        Text(order.customerName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (order.customerPhone.isNotBlank()) {
            Text(
                order.customerPhone,
                modifier = Modifier.clickable {
                    try {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.customerPhone}")))
                    } catch (e: ActivityNotFoundException) {
                        // No dialer app is available on this device.
                    }
                },
                color = colors.primary,
                fontSize = 14.sp
            )
        }
        if (order.address.isNotBlank()) {
            Text(order.address, color = colors.textSecondary, fontSize = 13.sp)
        }
    }
}

/** The order's items, followed by its restock records with edit and delete buttons. */
@Composable
internal fun OrderItemsCard(
    order: Order,
    onEditRestock: (RestockRecord) -> Unit,
    onDeleteRestock: (RestockRecord) -> Unit
) {
    val colors = AppTheme.colors
    OrderDetailSectionCard(stringResource(R.string.delivery_items)) {
        order.items.forEach { item ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.productName, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "¥${"%.2f".format(item.price)} × ${formatDetailQuantity(item.quantity)}${item.unit}",
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                Text("¥${"%.2f".format(item.subTotal)}", color = colors.textPrimary, fontWeight = FontWeight.Bold)
            }
        }
        if (order.restockRecords.isNotEmpty()) {
            HorizontalDivider(color = colors.divider)
            Text(
                stringResource(R.string.odc_restock_count, order.restockRecords.size),
                color = colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            order.restockRecords.forEach { record ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(formatDetailTime(record.createdAt), color = colors.textSecondary, fontSize = 12.sp)
                        record.items.forEach { item ->
                            Text(
                                "${item.productName} +${formatDetailQuantity(item.quantity)}${item.unit} ¥${"%.2f".format(item.price)}",
                                color = colors.textPrimary,
                                fontSize = 13.sp
                            )
                        }
                    }
                    IconButton(onClick = { onEditRestock(record) }, content = editIconContent)
                    IconButton(onClick = { onDeleteRestock(record) }, content = deleteIconContent)
                }
            }
        }
    }
}

/** The order's delivery batches: tap a batch to open it, change its status, or start a new one. */
@Composable
internal fun DeliveryBatchesCard(
    order: Order,
    onCreateBatch: () -> Unit,
    onBatchClick: (DeliveryBatch) -> Unit,
    onChangeStatus: (DeliveryBatch) -> Unit
) {
    val colors = AppTheme.colors
    OrderDetailSectionCard(
        stringResource(R.string.delivery_batch),
        action = {
            TextButton(onClick = onCreateBatch) { Text("+", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        }
    ) {
        order.deliveryBatches.sortedBy { it.batchNumber }.forEach { batch ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onBatchClick(batch) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("#${batch.batchNumber}", color = colors.textPrimary, fontWeight = FontWeight.Bold)
                    Text(
                        listOfNotNull(batch.deliveryStatus.displayName, batch.deliveryPerson?.takeIf { it.isNotBlank() })
                            .joinToString(" · "),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                IconButton(onClick = { onChangeStatus(batch) }, content = changeStatusIconContent)
            }
        }
    }
}

/** Count of the order's paper receipts and a button that opens the receipt viewer. */
@Composable
internal fun PaperReceiptsCard(order: Order, onViewReceipts: () -> Unit) {
    val colors = AppTheme.colors
    val countText = remember(order, colors) { PaperReceiptsCountText(order, colors) }
    val buttonContent = remember(order, colors) { PaperReceiptsButtonContent(order, colors) }
    OrderDetailSectionCard(stringResource(R.string.prv_title), action = { countText() }) {
        Button(
            onClick = onViewReceipts,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
        ) {
            buttonContent(this)
        }
    }
}

/** The order's return records, each with its proofs and buttons to add a proof, edit or delete. */
@Composable
internal fun ReturnRecordsCard(
    order: Order,
    onAddProof: (ReturnRecord) -> Unit,
    onEdit: (ReturnRecord) -> Unit,
    onDelete: (ReturnRecord) -> Unit,
    onPreviewProof: (String) -> Unit
) {
    val colors = AppTheme.colors
    OrderDetailSectionCard(stringResource(R.string.order_return_action)) {
        order.returnRecords.forEach { record ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(formatDetailTime(record.createdAt), modifier = Modifier.weight(1f), color = colors.textSecondary, fontSize = 12.sp)
                IconButton(onClick = { onEdit(record) }, content = editIconContent)
                IconButton(onClick = { onDelete(record) }, content = deleteIconContent)
            }
            record.items.forEach { item ->
                Text("${item.productName} -${formatDetailQuantity(item.quantity)}${item.unit}", color = colors.textPrimary, fontSize = 13.sp)
            }
            if (record.remark.isNotBlank()) {
                Text(record.remark, color = colors.textSecondary, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                record.proofs.forEach { proof ->
                    AsyncImage(
                        model = proof.photoUrl,
                        contentDescription = stringResource(R.string.order_return_voucher),
                        modifier = Modifier
                            .size(56.dp)
                            .clickable { onPreviewProof(proof.photoUrl) }
                    )
                }
                TextButton(onClick = { onAddProof(record) }) {
                    Text(stringResource(R.string.order_return_voucher))
                }
            }
            HorizontalDivider(color = colors.divider)
        }
    }
}

/** The order's remarks with an editor; saving hands the text to onSave. */
@Composable
internal fun RemarksCard(remarks: String, onSave: (String) -> Unit) {
    val colors = AppTheme.colors
    val editableRemarks = remember(remarks) { mutableStateOf(remarks) }
    val isSaving = remember { mutableStateOf(false) }
    val saveAction = remember(onSave, editableRemarks) { RemarksSaveAction(onSave, isSaving, editableRemarks) }
    val hint = remember(colors) { RemarksEditCardHint(colors) }
    OrderDetailSectionCard(stringResource(R.string.order_notes)) {
        OutlinedTextField(
            value = editableRemarks.value,
            onValueChange = { editableRemarks.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { hint() },
            minLines = 2
        )
        Button(
            onClick = saveAction,
            enabled = !isSaving.value && editableRemarks.value != remarks,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
        ) {
            Text(stringResource(R.string.save))
        }
    }
}

/** Edits the quantity and price of each item of one restock record. */
@Composable
internal fun EditRestockRecordDialog(
    order: Order,
    record: RestockRecord,
    onDismiss: () -> Unit,
    onSave: (List<RestockItem>) -> Unit
) {
    val colors = AppTheme.colors
    val editedItems = remember(record) { mutableStateOf(record.items) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${stringResource(R.string.od_restock)} · ${order.orderNumber}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                editedItems.value.forEachIndexed { index, item ->
                    EditRestockItemRow(
                        item = item,
                        colors = colors,
                        onQuantityChange = EditRestockRecordQuantityChange(editedItems, index, item)::invoke,
                        onPriceChange = EditRestockRecordPriceChange(editedItems, index, item)::invoke
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = EditRestockRecordConfirmButton(editedItems, onSave)::invoke) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        }
    )
}

@Composable
private fun EditRestockItemRow(
    item: RestockItem,
    colors: AppColors,
    onQuantityChange: (Double) -> Unit,
    onPriceChange: (Double) -> Unit
) {
    val quantityText = remember(item.orderItemId) { mutableStateOf(formatDetailQuantity(item.quantity)) }
    val priceText = remember(item.orderItemId) { mutableStateOf(item.price.toString()) }
    val showPriceEdit = remember { mutableStateOf(false) }
    val unitText = EditRestockItemCardUnitText(colors, item)
    val priceLabel = EditRestockItemButtonLabel(colors, showPriceEdit)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.productName, modifier = Modifier.weight(1f), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            unitText()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = EditRestockItemDecrement(item, quantityText, onQuantityChange)::invoke) { Text("-") }
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = quantityText.value,
                onValueChange = EditRestockItemQuantityChange(item, quantityText, onQuantityChange)::invoke,
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = EditRestockItemIncrement(item, quantityText, onQuantityChange)::invoke) { Text("+") }
        }
        TextButton(onClick = EditRestockItemTogglePriceEdit(showPriceEdit)::invoke) {
            with(priceLabel) { invoke() }
        }
        if (showPriceEdit.value) {
            OutlinedTextField(
                value = priceText.value,
                onValueChange = EditRestockItemPriceChange(item, priceText, onPriceChange)::invoke,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
    }
}
