/*
 * Supplies the inside of an order's paper-receipts button: an icon followed by a bold label, both
 * chosen by whether the order has any receipts. The caller builds it with the order and the color
 * set, then invokes it with the RowScope of the Row it sits in, so the icon, gap and label are
 * laid out horizontally.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/** 渲染“纸质小票”按钮的图标和文字。按钮标签会根据是否存在小票在添加和查看之间切换。 */
internal class PaperReceiptsButtonContent(
    private val order: Order,
    private val colors: AppColors
) {
    /**
     * Both branches test the same list, so the icon and label always agree: zero receipts gives
     * the add drawable with the first string, and one or more gives the gallery drawable with the
     * view string.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // Color.Unspecified keeps the drawable's own colors instead of tinting it.
            Icon(
                painter = painterResource(
                    id = if (order.paperReceipts.isEmpty()) R.drawable.heji_utility_add else R.drawable.heji_utility_gallery
                ),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
            // 8 dp gap between icon and label.
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (order.paperReceipts.isEmpty()) appString(R.string.auto_l10n_1f9523a8cd03) else appString(R.string.order_receipt_view),
                color = colors.textOnPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
