/*
 * Renders the scrollable body of a detail dialog for one stock record: a header with the direction
 * label, signed quantity and close button, then product identity, a quantity block, optional
 * detail rows, line items, voucher thumbnails and optional edit/delete buttons. All values come
 * from the record, the optional product and the caller's flags, so the caller decides direction,
 * colour and which actions exist. Tapping a thumbnail writes its index into the caller-owned
 * selectedImageIndex, and the close button only calls onDismiss. The dialog's own visibility is
 * never changed here.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.model.brandProductName
import com.caldaria.merchant.data.model.brandProductNameWithSpecification
import com.caldaria.merchant.data.model.displayOperationLabel
import com.caldaria.merchant.data.model.signedQuantityText
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppColors
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * isInbound and accent come from the caller and are not derived from the record here, so they must
 * agree with the record's direction, or the label and colour will contradict the signed quantity.
 * A null product falls back to the record's own stored product name.
 */
@Composable
private fun StockRecordDetailDialogContent(
    product: Product?,
    record: StockRecord,
    colors: com.caldaria.merchant.ui.theme.AppColors,
    formatter: DateTimeFormatter,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    isInbound: Boolean,
    accent: Color,
    onDismiss: () -> Unit,
    selectedImageIndex: MutableState<Int?>
) {
    // The vertical scroll keeps long item lists and many detail rows reachable inside a bounded
    // dialog, and spacedBy puts 10dp between every direct child.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isInbound) {
                    stringResource(R.string.stock_in)
                } else {
                    stringResource(R.string.stock_out)
                },
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) lets the quantity take all the width left in the row, which pushes the
            // close button to the end edge.
            Text(
                text = signedQuantityText(record),
                color = accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.action_cancel),
                    tint = colors.textPrimary
                )
            }
        }
        // A live Product is preferred when present, and otherwise the name stored on the record is
        // shown.
        Text(
            text = product?.brandProductName() ?: record.productName,
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The specification is trimmed before the blank check. " 500g " shows as "500g", while "
        // " or a null product shows nothing.
        product?.specification?.trim()?.takeIf { it.isNotBlank() }?.let { specification ->
            Text(
                stringResource(R.string.history_item_spec_format, specification),
                color = colors.textSecondary,
                fontSize = 12.sp
            )
        }
        // The code is hidden when null or blank but is shown untrimmed otherwise.
        record.productCode?.takeIf { it.isNotBlank() }?.let { code ->
            Text(code, color = colors.textTertiary, fontSize = 12.sp)
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = colors.surfaceBackground,
            shape = RoundedCornerShape(10.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                StockQuantityFlowRow(record = record, colors = colors)
            }
        }

        // The operation type is always shown. Each optional row below appears only when its value
        // is non-null and, for strings, not blank.
        FlowDetailRow(stringResource(R.string.inv_operation_type), displayOperationLabel(record))
        record.batchNumber?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.inv_batch_number), it) }
        record.relatedOrderNumber?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.edit_order_number), it) }
        record.relatedBatchNumber?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.delivery_batch), it) }
        record.warehouseName?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.warehouse_inventory_scope), it) }
        record.supplierName?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.inv_supplier), it) }
        // A zero price is still shown, because only null is skipped. "%.2f" rounds to two decimals
        // using the default locale, so 12.5 becomes "¥12.50".
        record.unitPrice?.let { FlowDetailRow(stringResource(R.string.inv_unit_price), "¥${"%.2f".format(it)}") }
        record.totalAmount?.let { FlowDetailRow(stringResource(R.string.inv_total_amount), "¥${"%.2f".format(it)}") }
        // The operator and time rows have no null guard, so both always render.
        FlowDetailRow(stringResource(R.string.inv_operator), record.operatedBy)
        // The timestamp is converted to the device's default zone before formatting, so the same
        // record can show different clock times on devices set to different zones.
        FlowDetailRow(stringResource(R.string.inv_operation_time), record.timestamp.atZone(java.time.ZoneId.systemDefault()).format(formatter))
        record.note?.takeIf { it.isNotBlank() }?.let { FlowDetailRow(stringResource(R.string.inv_note), it) }

        // The header count is items.size, so it counts lines, not summed quantities.
        if (record.items.isNotEmpty()) {
            HorizontalDivider(color = colors.divider)
            Text(
                stringResource(R.string.auto_l10n_721745979428, record.items.size),
                color = colors.textTertiary,
                fontSize = 12.sp
            )
            record.items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = ProductRepository.getProductById(item.productId)?.brandProductNameWithSpecification()
                            ?: item.productName,
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Quantity and unit are joined with a single space, for example "3 box".
                    Text("${item.quantity} ${item.unit}", color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        // The voucher section, including its divider and count header, appears only when at least
        // one image exists.
        if (record.voucherImages.isNotEmpty()) {
            HorizontalDivider(color = colors.divider)
            Text(
                stringResource(R.string.inv_voucher_count, record.voucherImages.size),
                color = colors.textTertiary,
                fontSize = 12.sp
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each thumbnail is a 56dp square, and Crop fills it without distortion.
                record.voucherImages.forEachIndexed { index, image ->
                    Surface(
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(8.dp),
                        onClick = { selectedImageIndex.value = index }
                    ) {
                        Image(
                            painter = rememberAsyncImagePainter(image),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }

        // The action row exists only if at least one callback is given. Each button has weight 1f,
        // so a lone button spans the full width and two buttons split it evenly.
        if (onEdit != null || onDelete != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                onEdit?.let {
                    // The edit button is outlined, which gives it less emphasis than the filled
                    // delete button beside it.
                    OutlinedButton(
                        onClick = it,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(stringResource(R.string.action_edit))
                    }
                }
                onDelete?.let {
                    Button(
                        onClick = it,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.error)
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(stringResource(R.string.action_delete))
                    }
                }
            }
        }
    }
}
