package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.ui.components.PaymentMethodIcon
import com.caldaria.merchant.ui.theme.AppTheme

// Card showing the order status, payment status and order amount side by side.
@Composable
private fun OrderStatusCard(order: Order) {
    val colors = AppTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        elevation = CardDefaults.cardElevation(2.dp),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        // SpaceBetween pins the first and last columns to the edges, leaving payment status in
        // between.
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Left: order status
            Column {
                Text(stringResource(R.string.od_order_status), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                OrderStatusBadge(order.status)
            }

            // Center: payment status
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.od_payment_status), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                // Paid if the flag is set, or if nothing is outstanding on a positive receivable.
                // Receivable 100 with 0 outstanding counts as paid. Receivable 0 with 0
                // outstanding stays unpaid unless the flag is set, so zero-amount orders are not
                // marked paid.
                val isPaid = order.payStatus || (outstandingAmount(order) <= 0 && effectiveReceivableAmount(order) > 0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Payment method icon, shown only when paid
                    if (isPaid) {
                        PaymentMethodIcon(order.paymentMethod, Modifier.size(28.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    // The badge gets the same derived isPaid as the icon, so the two always agree
                    // even when payStatus is false.
                    PaymentStatusBadge(isPaid)
                }
            }

            // Right: order amount + paid amount
            Column(horizontalAlignment = Alignment.End) {
                Text(stringResource(R.string.od_order_amount), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                // The total is always shown with two decimals, e.g. 12.5 becomes "¥12.50".
                Text("¥${"%.2f".format(order.totalAmount)}",
                    fontSize = 20.sp, fontWeight = FontWeight.Black, color = colors.primary,
                    letterSpacing = 0.5.sp)
                // Show paid amount once anything has been paid
                if (effectivePaidAmount(order) > 0) {
                    // The string resource takes the paid amount already formatted to two decimals
                    // as its argument.
                    Text(stringResource(R.string.od_paid_amount, "%.2f".format(effectivePaidAmount(order))),
                        fontSize = 12.sp, color = colors.textSecondary)
                }
            }
        }
    }
}
