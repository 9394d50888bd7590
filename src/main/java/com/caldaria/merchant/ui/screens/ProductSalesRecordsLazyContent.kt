/*
 * Renders product sale records as lazy list items, each inside a rounded, bordered card with a
 * light shadow. The class is a function object: given a LazyListScope, it adds one item per record
 * in visibleRecords. Each item hands the record and the shared date formatter to a private
 * composable. That composable stacks three lines: order number beside the amount, then customer,
 * time and source, then quantity with unit price.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Date
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat

internal class ProductSalesRecordsLazyContent(
    private val visibleRecords: List<ProductSaleRecord>,
    private val dateFormatter: SimpleDateFormat
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // No key is given, so items are identified by their position in visibleRecords.
        scope.items(visibleRecords) { sale ->
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = AppTheme.colors.cardBackground,
                border = BorderStroke(1.dp, AppTheme.colors.divider),
                tonalElevation = 0.dp,
                shadowElevation = 1.dp
            ) {
                ProductSalesRecordContent(sale, dateFormatter)
            }
        }
    }
}

@Composable
private fun ProductSalesRecordContent(sale: ProductSaleRecord, dateFormatter: SimpleDateFormat) {
    val colors = AppTheme.colors
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(sale.orderNumber, modifier = Modifier.weight(1f), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            // The amount always shows two decimals, so 12.5 prints as ¥12.50.
            Text("¥" + "%.2f".format(sale.amount), color = colors.primary, fontWeight = FontWeight.Bold)
        }
        // createdAt is read as epoch milliseconds through Date before the formatter turns it into
        // text.
        Text(
            "${sale.customerName} · ${dateFormatter.format(Date(sale.createdAt))} · ${sale.source}",
            color = colors.textSecondary,
            fontSize = 12.sp
        )
        // Whole quantities drop the decimal part: 3.0 prints as 3, while 2.5 stays 2.5. The unit
        // follows with no space, so 3.0 kg at 4 reads 3kg × ¥4.00.
        Text(
            "${if (sale.quantity % 1.0 == 0.0) sale.quantity.toInt().toString() else sale.quantity.toString()}${sale.unit} × ¥" + "%.2f".format(sale.unitPrice),
            color = colors.textSecondary,
            fontSize = 12.sp
        )
    }
}
