/*
 * Renders fixed sample order details for the paper preview, one PreviewMetaRow per line, all in
 * the same base font. The content settings decide which rows appear and which halves they show. A
 * row disappears only when all of its flags are off.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.TextUnit
import com.caldaria.merchant.ui.util.PrintContentSettings

/** Sample order meta rows shown in the paper preview, filtered by the content settings. */
internal class PreviewPaperContent(
private val settings: PrintContentSettings,
private val baseFont: TextUnit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The order number row is always shown; only its date depends on a flag.
            PreviewMetaRow(
                leftText = "订单号：HJ-2026-0001",
                rightText = if (settings.showOrderDate) "日期：2026-08-01" else null,
                baseFont = baseFont,
            )
            // If only the phone flag is on, the row stays with an empty left text, so the phone
            // still shows as right text.
            if (settings.showCustomerName || settings.showCustomerPhone) {
                PreviewMetaRow(
                    leftText = if (settings.showCustomerName) "客户：示例农资客户" else "",
                    rightText = if (settings.showCustomerPhone) "电话：138****8000" else null,
                    baseFont = baseFont,
                )
            }
            if (settings.showCustomerAddress) {
                PreviewMetaRow(
                    leftText = "地址：新疆博州博乐市示例农资市场88号",
                    rightText = null,
                    baseFont = baseFont,
                )
            }
            // The store row follows the same pairing: either flag keeps the row, and a
            // switched-off half becomes empty left text or null right text.
            if (settings.showStorePhone || settings.showStoreAddress) {
                PreviewMetaRow(
                    leftText = if (settings.showStorePhone) "店铺电话：0909-1234567" else "",
                    rightText = if (settings.showStoreAddress) "店铺地址：博乐市" else null,
                    baseFont = baseFont,
                )
            }
            if (settings.showOrderStatus) {
                PreviewMetaRow(
                    leftText = "状态：已完成 · 微信支付 · 已收款",
                    rightText = null,
                    baseFont = baseFont,
                )
            }
        }
    }
}
