package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.ui.theme.AppTheme

// Two badge composables that render an order status and a payment status
// as a small coloured label.

@Composable
private fun OrderStatusBadge(status: OrderStatus) {
    val colors = AppTheme.colors
    // This `when` is an expression over the enum, so it must stay exhaustive: a new OrderStatus
    // fails to compile until it gets a branch here.
    val (label, bg, fg) = when (status) {
        OrderStatus.PENDING    -> Triple(stringResource(R.string.od_status_pending), colors.warningBg, colors.warning)
        // PROCESSING and SHIPPING share the info colours, and PENDING and RETURNED share the
        // warning colours, so only the label tells them apart.
        OrderStatus.PROCESSING -> Triple(stringResource(R.string.od_status_processing), colors.infoBg, colors.info)
        OrderStatus.SHIPPING   -> Triple(stringResource(R.string.od_status_shipping), colors.infoBg, colors.info)
        OrderStatus.COMPLETED  -> Triple(stringResource(R.string.od_status_completed), colors.successBg, colors.success)
        OrderStatus.CANCELLED  -> Triple(stringResource(R.string.od_status_cancelled), colors.errorBg, colors.error)
        OrderStatus.RETURNED   -> Triple(stringResource(R.string.od_status_returned), colors.warningBg, colors.warning)
    }
    // Clip comes before background so the fill takes the rounded shape, and padding comes after it
    // so the padded area is also coloured.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}

@Composable
private fun PaymentStatusBadge(isPaid: Boolean) {
    val colors = AppTheme.colors
    val (label, bg, fg) = if (isPaid)
        Triple(stringResource(R.string.od_paid), colors.successBg, colors.success)
    else
        Triple(stringResource(R.string.od_unpaid), colors.errorBg, colors.error)
    // This styling matches OrderStatusBadge so the two badges look alike side by side.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}
