/*
 * Renders stock movement records in three ways: a compact card for lists, a detail dialog with a
 * full-screen voucher image preview, and an edit dialog for the quantity, reason and note of a
 * record. The card and the detail dialog both choose their accent color and icon by checking
 * whether the operation type is INCREMENT, so every other type gets the warning color and the
 * outbound icon. The detail dialog fills its labeled rows through FlowDetailRow and the private
 * presentation helpers at the end of the file, which turn missing values into "-" or into empty
 * text. The edit and delete callbacks run after onDismiss, and the edit dialog passes back a
 * parsed positive quantity with trimmed text.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.brandProductName
import com.caldaria.merchant.data.model.displayOperationLabel
import com.caldaria.merchant.data.model.signedQuantityText
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * The opt-in is needed for combinedClickable, which gives the card separate tap and long-press
 * callbacks. The card shows the product name on one line, then one ellipsized metadata line, with
 * the signed quantity on the right, all colored by direction.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun StockRecordCard(
    record: StockRecord,
    product: Product? = null,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
) {
    val colors = AppTheme.colors
    // Only INCREMENT counts as inbound; DECREMENT and any other operation type fall to the warning
    // accent and the outbound icon.
    val isInbound = record.operationType == StockOperationType.INCREMENT
    val accent = if (isInbound) colors.success else colors.warning
    // The pattern has minute precision, so seconds are dropped, and the timestamp is placed in the
    // device's default zone before formatting.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val time = record.timestamp.atZone(ZoneId.systemDefault()).format(formatter)
    // A linked Product supplies the brand-qualified name; without one, the name stored on the
    // record is shown.
    val productName = product?.brandProductName() ?: record.productName
    // The spec is trimmed and dropped when blank, so no empty spec segment reaches the metadata
    // line.
    val spec = product?.specification?.trim()?.takeIf { it.isNotBlank() }
    // Segments are joined in the order spec, operation label, warehouse, time, voucher count, and
    // absent or blank optional parts are skipped. For example, a record with no spec, warehouse
    // "Main" and two vouchers yields "label · Main · time · count-text".
    val meta = buildList {
        spec?.let { add(stringResource(R.string.history_item_spec_format, it)) }
        add(record.displayOperationLabel())
        record.warehouseName?.takeIf { it.isNotBlank() }?.let { add(it) }
        add(time)
        // The count segment appears only when at least one image is attached, and the number is
        // filled into a format string resource.
        if (record.voucherImages.isNotEmpty()) add(stringResource(R.string.inv_voucher_count_short, record.voucherImages.size))
    }.joinToString(" · ")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(12.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.cardBorder),
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36dp tile uses the accent at 10% alpha as a light tinted background behind
            // the icon.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(accent.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center,
            ) {
                // tint = Color.Unspecified keeps the drawable's own colors instead of applying the
                // default content color.
                Icon(
                    painter = hejiPainter(
                        if (isInbound) R.drawable.heji_inventory_inbound_spot else R.drawable.heji_inventory_outbound_spot,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.Unspecified,
                )
            }

            Spacer(Modifier.width(10.dp))

            // With weight(1f), the quantity text is measured first and keeps its width, while this
            // column takes what is left, so a long name ellipsizes instead of pushing the quantity
            // out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = productName,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = meta,
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            Spacer(Modifier.width(8.dp))

            // The sign and number formatting come from signedQuantityText; only the color here
            // depends on direction.
            Text(
                text = record.signedQuantityText(),
                color = accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows every field of one record in a scrollable middle section, with a header above and buttons
 * below. The edit and delete buttons appear only when their callbacks are non-null. Tapping a
 * voucher thumbnail stores its index, which opens a second full-screen dialog composed after the
 * main one.
 */
@Composable
fun StockRecordDetailDialog(
    record: StockRecord,
    product: Product? = null,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    val isInbound = record.operationType == StockOperationType.INCREMENT
    val accent = if (isInbound) colors.success else colors.warning
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    // This is the index into record.voucherImages of the image being previewed; null means the
    // preview dialog is not shown.
    var selectedImageIndex by remember { mutableStateOf<Int?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        // Height is capped at 620dp. The header row and the button row sit outside the scrolling
        // column, so they stay visible while the fields scroll.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(16.dp),
            color = colors.cardBackground,
            border = BorderStroke(1.dp, colors.cardBorder),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = hejiPainter(
                            if (isInbound) R.drawable.heji_inventory_inbound_spot else R.drawable.heji_inventory_outbound_spot,
                        ),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(24.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.inv_flow_detail_title),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.weight(1f),
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(accent.copy(alpha = 0.10f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(
                            text = record.displayOperationLabel(),
                            color = accent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // weight(1f, fill = false) lets this column shrink to the space left inside the
                // capped height without stretching when its content is short, which keeps the
                // buttons below on screen.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    val localizedProductName = product?.brandProductName() ?: record.productName
                    // Unlike the card, a missing or blank spec shows here as empty text rather
                    // than being left out.
                    val fullSpec = product?.specification?.trim()?.takeIf { it.isNotBlank() } ?: ""
                    FlowDetailRow(stringResource(R.string.inv_label_product), localizedProductName)
                    FlowDetailRow(
                        stringResource(R.string.inv_label_spec),
                        fullSpec,
                    )
                    // The amount row exists only for inbound records and shows "-" when neither a
                    // stored total nor a unit price is set.
                    if (isInboundStockRecord(record)) {
                        FlowDetailRow(
                            stringResource(R.string.inv_flow_amount),
                            stockInTotalAmountText(record).ifBlank { "-" },
                        )
                    }
                    FlowDetailRow(
                        stringResource(R.string.inv_label_quantity),
                        record.signedQuantityText(),
                    )
                    // A missing or blank warehouse renders as empty text, not as a dash.
                    FlowDetailRow(
                        stringResource(R.string.inv_label_warehouse),
                        record.warehouseName?.takeIf { it.isNotBlank() }.orEmpty(),
                    )
                    FlowDetailRow(
                        stringResource(R.string.inv_flow_source),
                        sourceOrDashPresentation(record),
                    )
                    FlowDetailRow(
                        stringResource(R.string.inv_flow_reason),
                        reasonOrDashPresentation(record),
                    )
                    // This uses the same minute-precision pattern and default zone as the card.
                    FlowDetailRow(
                        stringResource(R.string.inv_flow_time),
                        record.timestamp.atZone(ZoneId.systemDefault()).format(formatter),
                    )
                    FlowDetailRow(
                        stringResource(R.string.inv_flow_operator),
                        stockOperatorDisplayName(record),
                    )

                    // The whole image section, including its heading, is left out when there are
                    // no vouchers.
                    if (record.voucherImages.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.inv_flow_voucher_images),
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Items are addressed by index so that the click handler can store the
                            // position for the preview dialog. One drawable serves as the
                            // placeholder while loading, on error and for a null model.
                            items(record.voucherImages.size) { index ->
                                AsyncImage(
                                    model = record.voucherImages[index],
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(96.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { selectedImageIndex = index },
                                    placeholder = hejiPainter(R.drawable.heji_inventory_total_spot),
                                    error = hejiPainter(R.drawable.heji_inventory_total_spot),
                                    fallback = hejiPainter(R.drawable.heji_inventory_total_spot),
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                // Every button present gets weight(1f), so one to three buttons split the row
                // width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    if (onEdit != null) {
                        // onDismiss is invoked before onEdit, so the caller can hide this dialog
                        // before it starts its own edit flow.
                        OutlinedButton(
                            onClick = { onDismiss(); onEdit() },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary),
                        ) {
                            Text(stringResource(R.string.auto_l10n_9d8c15b3852a), fontSize = 12.sp)
                        }
                    }
                    if (onDelete != null) {
                        // Delete follows the same order: onDismiss first, then the callback.
                        OutlinedButton(
                            onClick = { onDismiss(); onDelete() },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.error),
                        ) {
                            Text(stringResource(R.string.profile_delete), fontSize = 12.sp)
                        }
                    }
                    // The close button is always shown and only calls onDismiss.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text(stringResource(R.string.auto_l10n_2da651650d01), fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // Full-screen preview of the selected voucher image
    selectedImageIndex?.let { index ->
        Dialog(onDismissRequest = { selectedImageIndex = null }) {
            // A tap anywhere on the dark backdrop, the close button and the dialog's own dismiss
            // request all reset the index to null, which removes this dialog on the next
            // recomposition.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.9f))
                    .clickable { selectedImageIndex = null },
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit keeps the whole image visible at its own aspect ratio within
                // the padded full width.
                AsyncImage(
                    model = record.voucherImages[index],
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentScale = ContentScale.Fit,
                )
                // The translucent white circle behind the close icon keeps it visible against the
                // near-black backdrop.
                IconButton(
                    onClick = { selectedImageIndex = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .size(40.dp)
                        .background(Color.White.copy(alpha = 0.2f), CircleShape),
                ) { Icon(Icons.Default.Close, null, Modifier.size(24.dp), Color.White) }
            }
        }
    }
}

/**
 * Edits the quantity, reason and note of one record. The direction comes from the record's
 * operation type and is only displayed, never edited. On confirm, the quantity must parse as a
 * positive Int; otherwise an error is shown and onConfirm is not called. The confirm path never
 * calls onDismiss, so closing after a successful confirm is left to the caller.
 */
@Composable
fun ManualStockRecordEditDialog(
    record: StockRecord,
    onDismiss: () -> Unit,
    onConfirm: (quantity: Int, reason: String, note: String) -> Unit,
) {
    val colors = AppTheme.colors
    // Field state is keyed on record.id, so opening the dialog for another record resets the
    // fields to that record's values. The quantity starts as an absolute value because direction
    // is carried by the operation type; a stored -5 shows as 5.
    var quantity by remember(record.id) { mutableStateOf(abs(record.quantity).toString()) }
    var reason by remember(record.id) { mutableStateOf(record.reason.orEmpty()) }
    var note by remember(record.id) { mutableStateOf(record.note.orEmpty()) }
    // Set by a failed confirm and cleared on any quantity edit; while non-null it gives the
    // quantity field its error styling.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val operationType = record.operationType
    // Only DECREMENT counts as outbound here, which picks the title and the quantity label.
    val isOutbound = operationType == StockOperationType.DECREMENT
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val parsedQuantity = quantity.trim().toIntOrNull()
                if (parsedQuantity == null || parsedQuantity <= 0) {
                    // This rejects empty text, zero and numbers too large for Int, because
                    // toIntOrNull returns null on overflow; for example, both "0" and
                    // "99999999999" end up here.
                    errorMessage = appString(R.string.auto_l10n_fc2aa6e04b6d)
                } else {
                    // Reason and note are trimmed before they are passed on, and the quantity
                    // passed is always positive, with no sign.
                    onConfirm(parsedQuantity, reason.trim(), note.trim())
                }
            }) { Text(appString(R.string.auto_l10n_51debf5d7bab)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(appString(R.string.auto_l10n_bc5210b687bb)) } },
        title = {
            Text(if (isOutbound) appString(R.string.auto_l10n_81396ffa9857) else appString(R.string.auto_l10n_fa01a133bcf9))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = record.productName,
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = appString(R.string.auto_l10n_d26f15e99da5),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                )
                // Non-digit characters are stripped on every change, so signs, spaces and decimal
                // points never remain in the field, whether typed or pasted. Any edit also clears
                // the current error.
                OutlinedTextField(
                    value = quantity,
                    onValueChange = { quantity = it.filter { char -> char.isDigit() }; errorMessage = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(quantityLabel(isOutbound)) },
                    suffix = { Text(quantitySuffix(record)) },
                    isError = errorMessage != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.auto_l10n_ddff2d3f44c4)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.auto_l10n_8d4e08e206ff)) },
                    singleLine = false,
                    minLines = 2,
                )
                errorMessage?.let {
                    Text(
                        text = it,
                        color = colors.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}

/**
 * The label keeps its natural width plus 12dp of padding. The value takes the remaining width and
 * is right-aligned, wrapping onto more lines when long, and both texts are top-aligned.
 */
@Composable
private fun FlowDetailRow(label: String, value: String) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(end = 12.dp),
            color = colors.textTertiary,
            fontSize = 12.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
        )
    }
}

private fun isInboundStockRecord(record: StockRecord): Boolean =
    record.operationType == StockOperationType.INCREMENT

// The stored total, else unit price times quantity; blank when the record has neither.
private fun stockInTotalAmountText(record: StockRecord): String =
    (record.totalAmount ?: record.unitPrice?.let { it * abs(record.quantity) })
        ?.let { "¥" + "%.2f".format(it) }
        .orEmpty()

// The linked order, then the linked batch, then the supplier; "-" when none is set.
private fun sourceOrDashPresentation(record: StockRecord): String =
    listOf(record.relatedOrderNumber, record.relatedBatchNumber, record.batchNumber, record.supplierName)
        .firstOrNull { !it.isNullOrBlank() } ?: "-"

/**
 * A null reason and a blank reason both show as "-".
 */
private fun reasonOrDashPresentation(record: StockRecord): String =
    record.reason?.takeIf { it.isNotBlank() } ?: "-"

/**
 * operatedBy is used without a null check; a blank name shows as "-".
 */
private fun stockOperatorDisplayName(record: StockRecord): String =
    record.operatedBy.ifBlank { "-" }

/**
 * The label text is a hardcoded literal chosen by direction, not read from string resources like
 * the other labels.
 */
private fun quantityLabel(isOutbound: Boolean): String = if (isOutbound) "出库数量" else "入库数量"

/**
 * The record's unit is shown as stored, with no fallback when it is empty.
 */
private fun quantitySuffix(record: StockRecord): String = record.unit
