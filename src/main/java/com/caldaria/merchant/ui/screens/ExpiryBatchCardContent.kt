/*
 * Lays out the body of an expiry card as a padded vertical stack. It shows the name, an optional
 * specification, the batch, warehouse, remaining quantity, expiry date and a colored status, and
 * ends with a button that passes the batch's productId to onOpenStock. The product is optional,
 * and the batch fills in the name when it is missing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.theme.AppColors
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun ColumnScope.ExpiryBatchCardContent(
    product: Product?,
    batch: PurchaseBatch,
    colors: AppColors,
    days: Long,
    onOpenStock: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            product?.name ?: batch.productName,
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary
        )
        // The batch's own specification takes precedence over the product's. If the batch value is
        // blank, the product's is not tried, and the line is hidden.
        val specification = (batch.specification ?: product?.specification)
            ?.takeIf { it.isNotBlank() }
        if (specification != null) {
            Text(specification, color = colors.textSecondary)
        }
        Text(
            stringResource(R.string.expiry_batch_label, batch.batchNumber),
            color = colors.textSecondary
        )
        // A null or blank warehouse name is replaced with the localized "unspecified" string.
        Text(
            stringResource(
                R.string.expiry_warehouse_label,
                batch.warehouseName?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.expiry_warehouse_unspecified)
            ),
            color = colors.textSecondary
        )
        Text(
            stringResource(
                R.string.expiry_remaining_label,
                batch.remainingQuantity,
                batch.unit
            ),
            color = colors.textPrimary
        )
        // expiryDate is read as epoch milliseconds and converted to a local date in the device's
        // default zone. The date is printed in ISO form such as 2024-03-09. The assertion requires
        // every displayed batch to carry a date.
        Text(
            stringResource(
                R.string.expiry_date_label,
                Instant.ofEpochMilli(batch.expiryDate!!)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .toString()
            ),
            color = colors.textSecondary
        )
        // For example, days = -3 gives the overdue text with 3, days = 0 gives the today text, and
        // days = 5 gives the remaining text with 5.
        val statusText = when {
            days < 0 -> stringResource(R.string.expiry_days_overdue, -days)
            days == 0L -> stringResource(R.string.expiry_today)
            else -> stringResource(R.string.expiry_days_remaining, days)
        }
        // Overdue batches use the error color. Batches expiring today or later share the warning
        // color.
        Text(
            statusText,
            color = if (days < 0) colors.error else colors.warning
        )
        // The button stays disabled when no product was found for the batch.
        TextButton(
            onClick = { onOpenStock(batch.productId) },
            enabled = product != null
        ) {
            OpenStockLabel(colors)
        }
    }
}
