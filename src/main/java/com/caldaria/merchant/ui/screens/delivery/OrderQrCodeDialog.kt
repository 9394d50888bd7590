/*
 * Shows the sign-off QR code of an order's open delivery batch in an alert dialog. The batch is
 * chosen from the order on every composition. Its bitmap is generated only when the chosen batch's
 * id changes. A single close button dismisses the dialog.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.DeliveryQrCodeHelper

/**
 * Shows the delivery sign-off QR code of the order's open delivery batch (the latest batch that is
 * neither delivered nor cancelled), for the customer to scan on receipt. With no open batch it says
 * so instead.
 */
@Composable
fun OrderQrCodeDialog(order: Order, onDismiss: () -> Unit) {
    // Open means not DELIVERED and not CANCELLED, and the highest batch number wins. For example,
    // with batch 1 delivered, 2 pending and 3 in progress, batch 3 is chosen. With no open batch
    // the result is null.
    val batch = order.deliveryBatches
        .filter { it.deliveryStatus != DeliveryStatus.DELIVERED && it.deliveryStatus != DeliveryStatus.CANCELLED }
        .maxByOrNull { it.batchNumber }
    // Keyed on the batch id, so the bitmap is not rebuilt on recomposition. With no open batch
    // nothing is generated.
    val bitmap = remember(batch?.id) { batch?.let { DeliveryQrCodeHelper.generateQrCodeBitmap(it.id, 600) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(order.orderNumber) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The "nothing to share" text also appears when the helper returns no bitmap.
                if (batch != null && bitmap != null) {
                    Image(bitmap = bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp))
                    Text("${stringResource(R.string.delivery_batch)} #${batch.batchNumber}")
                } else {
                    Text(stringResource(R.string.od_no_delivery_to_share))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        }
    )
}
