/*
 * Renders a collapsible order-statistics card: a clickable header row showing the order count and
 * total amount, with a SummaryContent block below it that is shown only while the shared expanded
 * flag is true. All figures arrive precomputed through the constructor, and the class only lays
 * them out or passes them straight on to SummaryContent. The expanded flag and the three
 * image-dialog states are MutableState objects owned by the caller. Reading the flag here
 * subscribes this composable to its changes, and the dialog states are only handed through.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat

class OrderStatsContent(
    private val isOrderStatsExpanded: MutableState<Boolean>,
    private val colors: AppColors,
    private val oTotalCount: Int,
    private val oTotalAmount: Double,
    private val productSummaries: List<ProductSummary>,
    private val allRestocks: List<RestockRecord>,
    private val allReturns: List<ReturnRecord>,
    private val allBatches: List<DeliveryBatch>,
    private val filteredCustomerOrders: List<Order>,
    private val oPaidAmount: Double,
    private val oUnpaidAmount: Double,
    private val oRefundedAmount: Double,
    private val orderDateTimeFormat: SimpleDateFormat,
    private val restockTotal: Double,
    private val returnItemCount: Double,
    private val imageDialogUrl: MutableState<String?>,
    private val imageDialogTitle: MutableState<String?>,
    private val showImageDialog: MutableState<Boolean>,
    private val deliveredBatches: Int,
    private val totalProofs: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // remember keeps one click handler across recompositions instead of building a new one
            // each time; since it has no key, it stays bound to the first MutableState instance
            // passed in.
            val onClick = remember { ToggleCustomerOrderStatsExpanded(isOrderStatsExpanded) }
            // 标题栏 — 点击展开/收起
            Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // The left group holds the icon, title and summary text, and SpaceBetween on the
                // outer row pushes the chevron to the far end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                            painter = hejiPainter(R.drawable.heji_spot_statistics),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.primary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                            appString(R.string.auto_l10n_7477b75e7299),
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(8.dp))
                    // The total is formatted to two decimals in the default locale, so 1234.5
                    // becomes "1234.50", and is inserted with the count into the resource string.
                    Text(
                            appString(
                                    R.string.auto_l10n_12958ff0adf0,
                                            oTotalCount,
                                            String.format("%.2f", oTotalAmount)
                                    ),
                            color = colors.textSecondary,
                            fontSize = 11.sp
                    )
                }
                // The chevron reads the flag directly, so it switches between the less and more
                // icons whenever the state changes; its contentDescription is null, so
                // accessibility services announce no label for it.
                Icon(
                        imageVector =
                                if (isOrderStatsExpanded.value) Icons.Default.ExpandLess
                                else Icons.Default.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.textSecondary
                )
            }

            // 可展开区域
            AnimatedVisibility(visible = isOrderStatsExpanded.value) {
                // SummaryContent is composed only while the flag is true; on collapse it animates
                // out and then leaves composition, so any state it remembers internally is
                // dropped.
                SummaryContent(
                        productSummaries = productSummaries,
                        colors = colors,
                        allRestocks = allRestocks,
                        allReturns = allReturns,
                        allBatches = allBatches,
                        filteredCustomerOrders = filteredCustomerOrders,
                        oTotalAmount = oTotalAmount,
                        oPaidAmount = oPaidAmount,
                        oUnpaidAmount = oUnpaidAmount,
                        oRefundedAmount = oRefundedAmount,
                        orderDateTimeFormat = orderDateTimeFormat,
                        restockTotal = restockTotal,
                        returnItemCount = returnItemCount,
                        imageDialogUrl = imageDialogUrl,
                        imageDialogTitle = imageDialogTitle,
                        showImageDialog = showImageDialog,
                        deliveredBatches = deliveredBatches,
                        totalProofs = totalProofs
                )
            }
        }
    }
}
