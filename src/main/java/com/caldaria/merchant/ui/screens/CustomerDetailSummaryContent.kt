/*
 * Renders the summary block of a customer detail pane as a vertical stack of cards. It starts with
 * four money totals in two rows of two, then adds up to five optional titled sections: products,
 * restocks, returns, deliveries and paper receipts. The caller computes every total and count and
 * passes it in. The one value built here is the paper-receipt list, gathered from the filtered
 * orders. The return, delivery and paper-receipt sections all receive the same three image-dialog
 * state holders, so the dialog they feed is owned by the caller.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

import java.text.SimpleDateFormat

// Content of the animated summary block in the customer detail pane
@Composable
internal fun AnimatedVisibilityScope.SummaryContent(
    filteredCustomerOrders: List<Order>,
    productSummaries: List<ProductSummary>,
    colors: AppColors,
    allRestocks: List<RestockRecord>,
    allReturns: List<ReturnRecord>,
    allBatches: List<DeliveryBatch>,
    oTotalAmount: Double,
    oPaidAmount: Double,
    oUnpaidAmount: Double,
    oRefundedAmount: Double,
    orderDateTimeFormat: SimpleDateFormat,
    restockTotal: Double,
    returnItemCount: Double,
    imageDialogUrl: MutableState<String?>,
    imageDialogTitle: MutableState<String?>,
    showImageDialog: MutableState<Boolean>,
    deliveredBatches: Int,
    totalProofs: Int
) {
    // The receiver is AnimatedVisibilityScope, so this can only be called from inside
    // AnimatedVisibility content. Column spacing adds 6dp between every direct child, and that
    // includes the Spacers and headers of the optional sections.
    Column(
        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Row 1: 总金额 + 已付款 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // String.format uses the JVM default locale and always gives two decimals. For
            // example, 1234.5 becomes "¥1234.50"; in a locale with a comma decimal mark the
            // separator follows that locale. Giving each card weight(1f) splits the row width
            // evenly after the 6dp gap.
            StatMiniCard(
                "总金额",
                "¥${String.format("%.2f", oTotalAmount)}",
                Icons.Default.AttachMoney,
                colors.primary,
                colors.cardBackground,
                Modifier.weight(1f)
            )
            StatMiniCard(
                "已付款",
                "¥${String.format("%.2f", oPaidAmount)}",
                Icons.Default.CheckCircle,
                colors.success,
                colors.cardBackground,
                Modifier.weight(1f)
            )
        }

        // ── Row 2: 未付款 + 累计退款 ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The unpaid and cumulative-refund cards both use colors.warning, so in this row only
            // the label and icon tell them apart.
            StatMiniCard(
                "未付款",
                "¥${String.format("%.2f", oUnpaidAmount)}",
                Icons.Default.Warning,
                colors.warning,
                colors.cardBackground,
                Modifier.weight(1f)
            )
            // The refund total is shown as a positive figure in the same format as the other three
            // amounts. Whether it is deducted anywhere depends on how the caller derives it.
            StatMiniCard(
                "累计退款",
                "¥${String.format("%.2f", oRefundedAmount)}",
                Icons.Default.Replay,
                colors.warning,
                colors.cardBackground,
                Modifier.weight(1f)
            )
        }

        // ── Product summary section ──
        if (productSummaries.isNotEmpty()) {
            // Every section is omitted entirely, header included, when its list is empty. When one
            // is shown, the gap above its header is 6dp + 4dp + 6dp = 16dp, and the header sits
            // 6dp above its card.
            Spacer(Modifier.height(4.dp))
            // All five section headers share this style: 9sp, bold, 1.5sp letter spacing, in
            // textTertiary. A style change needs to be made in each copy.
            Text(
                appString(R.string.auto_l10n_a9425dffe8af),
                color = colors.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            // Each section wraps its content in a full-width card with 10dp corners and the card
            // background, matching the stat cards above.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colors.cardBackground
            ) {
                ProductSummaryContent(productSummaries, colors = colors)
            }
        }

        // ── Restock records section ──
        if (allRestocks.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                appString(R.string.auto_l10n_f36ddffa5bf0),
                color = colors.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colors.cardBackground
            ) {
                // The restock section receives restockTotal already computed. It also gets the
                // same date formatter that the return section uses.
                RestockContent(allRestocks, restockTotal, colors, orderDateTimeFormat = orderDateTimeFormat)
            }
        }

        // ── Return records section ──
        if (allReturns.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                appString(R.string.auto_l10n_d88d0ae8852e),
                color = colors.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colors.cardBackground
            ) {
                // returnItemCount is a Double supplied by the caller. The dialog URL, title and
                // visibility states passed here are the same instances later given to the delivery
                // and paper-receipt sections.
                ReturnContent(allReturns, returnItemCount, colors,
                    orderDateTimeFormat = orderDateTimeFormat,
                    imageDialogUrl = imageDialogUrl, imageDialogTitle = imageDialogTitle,
                    showImageDialog = showImageDialog)
            }
        }

        // ── Delivery records section ──
        if (allBatches.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                appString(R.string.auto_l10n_fe7e15313c21),
                color = colors.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colors.cardBackground
            ) {
                // deliveredBatches and totalProofs are counts computed by the caller. This section
                // does not derive them from allBatches.
                DeliveryContent(allBatches, colors, deliveredBatches, totalProofs,
                    imageDialogUrl = imageDialogUrl, imageDialogTitle = imageDialogTitle,
                    showImageDialog = showImageDialog)
            }
        }

        // ── Paper receipt records section ──
        val allPaperReceipts = filteredCustomerOrders.flatMap { it.paperReceipts }
        // The receipt list is rebuilt on every recomposition, keeping order sequence then each
        // order's own receipt sequence. For example, orders holding 2, 0 and 1 receipts yield a
        // list of 3, with the first order's two receipts first. If every order has none, the
        // section is skipped.
        if (allPaperReceipts.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                appString(R.string.auto_l10n_e08ac9250649),
                color = colors.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colors.cardBackground
            ) {
                // Unlike the restock and return sections, this one is not passed the date
                // formatter. It receives only the flattened receipts and the shared dialog states.
                PaperReceiptContent(allPaperReceipts,
                    colors = colors,
                    imageDialogUrl = imageDialogUrl, imageDialogTitle = imageDialogTitle,
                    showImageDialog = showImageDialog)
            }
        }
    }
}
