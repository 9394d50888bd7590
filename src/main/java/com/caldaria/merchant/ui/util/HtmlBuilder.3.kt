package com.caldaria.merchant.ui.util

import android.content.Context
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class HtmlBuilder(private val context: Context) {

// Label with an optional inline icon; the icon is omitted when the drawable can't be encoded.
private fun infoLabel(iconRes: Int, label: String): String {
    val icon = generateDrawableBase64(iconRes)
    val iconHtml = if (icon.isNotBlank()) "<img src=\"$icon\" class=\"info-icon\" alt=\"\" />" else ""
    return "<span class=\"info-label-content\">$iconHtml<span>$label：</span></span>"
}

// Whole quantities print without decimals, others with at most two.
private fun formatStandardQuantity(value: Double): String {
    // Values within 0.0001 of a whole number print as integers, so 2.00001 prints "2". Other
    // values are rounded to two places, then trailing zeros and a dangling point are stripped:
    // 1.50 prints "1.5".
    return if (abs(value - value.toLong()) < 0.0001) {
        String.format(Locale.getDefault(), "%.0f", value)
    } else {
        String.format(Locale.getDefault(), "%.2f", value).trimEnd('0').trimEnd('.')
    }
}

/**
 * Builds one self-contained HTML page for a dot-matrix order slip. Page size, margin and font
 * sizes all come from paperFormat.
 */
private fun buildDotMatrixOrderHtml(
    order: Order,
    paperFormat: PrintPaperFormat,
    storeInfo: PrintStoreInfo? = null
): String {
    // The same formatter is used for the print time and the order's creation time, so both appear
    // in the same pattern.
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    val printTimeText = sdf.format(Date())
    val pageSize = paperFormat.cssPageSize
    val pageMargin = paperFormat.marginMm
    val baseFontSize = paperFormat.bodyFontPt
    val docTitleFontSize = paperFormat.titleFontPt
    val items = order.items
    val subTotal = items.sumOf { it.subTotal }
    val factoryRestockRecords = order.restockRecords
    val returnRecords = order.returnRecords
    val factoryRestockItems = factoryRestockRecords.flatMap { it.items }
    // Return lines are priced at the original order item's price, looked up by id. If ids repeat,
    // the last item wins.
    val orderItemPriceById = items.associate { it.id to it.price }
    // Restock and return rows and their two settlement cells appear only when restocks have items
    // or some return has items.
    val showFactoryInventoryBreakdown = factoryRestockItems.isNotEmpty() || returnRecords.any { it.items.isNotEmpty() }
    val upperSummaryLabel = if (showFactoryInventoryBreakdown) "原单金额" else "订单合计金额"
    val factoryRestockTotal = factoryRestockItems.sumOf { it.price * it.quantity }
    // An unmatched orderItemId counts as 0.0, so that return adds nothing to returnTotal. The
    // return row printed below uses the same lookup, so the row and the total agree.
    val returnTotal = returnRecords.sumOf { record ->
        record.items.sumOf { item -> (orderItemPriceById[item.orderItemId] ?: 0.0) * item.quantity }
    }
    // For example, a subtotal of 100, plus 20 in restocks, minus 15 in returns gives a total of
    // 105.
    val total = subTotal + factoryRestockTotal - returnTotal
    val paidAmount = effectivePaidAmount(order)
    // Clamped at zero, so overpayment shows no debt. A total of 105 with 120 paid prints 0, not
    // -15.
    val debtAmount = (total - paidAmount).coerceAtLeast(0.0)

    // With no order items, a placeholder row spans all six columns. Restock and return rows are
    // still appended after it.
    val itemsHtml = items.mapIndexed { index, item ->
        """
        <tr>
            <td>${index + 1}</td>
            <td class="kind">${appString(R.string.auto_l10n_a5fd0e515ff7)}</td>
            <td>${escapeHtml(printDisplayName(item))}</td>
            <td class="num">${formatQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
            <td class="num">${money(item.price)}</td>
            <td class="num">${money(item.subTotal)}</td>
        </tr>
        """.trimIndent()
    }.joinToString("") + if (items.isEmpty()) {
        "<tr><td colspan=\"6\" class=\"empty\">暂无商品明细</td></tr>"
    } else {
        ""
    }

    // Restock and return rows continue the numbering after the order items.
    val factoryRestockHtml = factoryRestockItems.mapIndexed { index, item ->
        """
        <tr class="adjust-row">
            <td>${items.size + index + 1}</td>
            <td class="kind">${appString(R.string.od_restock)}</td>
            <td>${escapeHtml(printDisplayName(item, order))}</td>
            <td class="num">${formatQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
            <td class="num">${money(item.price)}</td>
            <td class="num">${money(item.price * item.quantity)}</td>
        </tr>
        """.trimIndent()
    }.joinToString("")

    // Numbering continues across all three row groups. With 3 items and 2 restocks, the first
    // return row is numbered 6.
    val returnItems = returnRecords.flatMap { it.items }
    val returnHtml = returnItems.mapIndexed { index, item ->
        val price = orderItemPriceById[item.orderItemId] ?: 0.0
        """
        <tr class="return-row">
            <td>${items.size + factoryRestockItems.size + index + 1}</td>
            <td class="kind">${appString(R.string.auto_l10n_0e3e1b299323)}</td>
            <td>${escapeHtml(printDisplayName(item, order))}</td>
            <td class="num">${formatQuantity(item.quantity)}${escapeHtml("${item.unit}")}</td>
            <td class="num">${money(price)}</td>
            <td class="num">-${money(price * item.quantity)}</td>
        </tr>
        """.trimIndent()
    }.joinToString("")

    // Blank strings fall back the same way null does.
    val address = escapeHtml(order.address?.takeIf { it.isNotBlank() } ?: "未填写")
    val phone = escapeHtml(order.customerPhone?.takeIf { it.isNotBlank() } ?: "未填写")
    // The store name from storeInfo wins over the name stored on the order.
    val storeName = escapeHtml(
        storeInfo?.name?.takeIf { it.isNotBlank() }
            ?: order.storeName?.takeIf { it.isNotBlank() }
            ?: "店铺名称未设置"
    )
    // Store phone and address come only from storeInfo; the order has no fallback for them.
    val storePhone = escapeHtml(storeInfo?.phone?.takeIf { it.isNotBlank() } ?: "未填写")
    val storeAddress = escapeHtml(storeInfo?.address?.takeIf { it.isNotBlank() } ?: "未填写")
    // The 190 format narrows every fixed column. Column 3 (product name) has no width, so with
    // table-layout fixed it takes the remaining width.
    val is190 = paperFormat == PrintPaperFormat.DOT_MATRIX_190
    val qtyWidth = if (is190) "18mm" else "22mm"
    val priceWidth = if (is190) "17mm" else "20mm"
    val amountWidth = if (is190) "19mm" else "23mm"
    // Used only as the meta label width on the 190 format; other formats use 15mm.
    val phoneWidth = "12mm"
    val kindWidth = if (is190) "12mm" else "14mm"

    // The row holds either four or six cells, depending on showFactoryInventoryBreakdown. The
    // first cell always shows subTotal, but its label changes when the breakdown is shown.
    val settlementCells = buildString {
        append("<td><span>$upperSummaryLabel</span><strong>¥${money(subTotal)}</strong></td>")
        if (showFactoryInventoryBreakdown) {
            append("<td><span>加购</span><strong>+¥${money(factoryRestockTotal)}</strong></td>")
            append("<td><span>退货</span><strong>-¥${money(returnTotal)}</strong></td>")
        }
        append("<td class=\"grand\"><span>应收合计</span><strong>¥${money(total)}</strong></td>")
        append("<td><span>已收</span><strong>¥${money(paidAmount)}</strong></td>")
        append("<td><span>欠款</span><strong>¥${money(debtAmount)}</strong></td>")
    }

    // thead uses display table-header-group so the column header repeats on each printed page.
    // Rows, meta, settlement and bottom blocks avoid page breaks so a line is never split.
    return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>${appString(R.string.auto_l10n_b7762993949d)}</title>
                <style>
                    @page { size: $pageSize; margin: ${pageMargin}mm; }
                    * { box-sizing: border-box; color: #000; writing-mode: horizontal-tb !important; }
                    body { margin:0; padding:0; background:#fff; font-family:"SimSun","Courier New",monospace; font-size:${baseFontSize}pt; line-height:1.18; }
                    .document-head { display:grid; grid-template-columns:1fr auto 1fr; align-items:end; border-bottom:1.4px solid #000; padding-bottom:1.2mm; margin-bottom:1mm; }
                    .shop-name { font-size:1.08em; font-weight:700; overflow-wrap:anywhere; }
                    .doc-title { text-align:center; font-size:${docTitleFontSize}pt; font-weight:700; letter-spacing:.12em; padding:0 5mm; }
                    .doc-id { text-align:right; font-size:.86em; line-height:1.35; }
                    .shop-line { font-size:.82em; white-space:nowrap; overflow:hidden; text-overflow:ellipsis; margin-bottom:1mm; }
                    .meta { width:100%; border-collapse:collapse; margin-bottom:1mm; border:1px solid #000; page-break-inside:avoid; }
                    .meta td { padding:.55mm 1mm; border-right:1px solid #000; vertical-align:top; }
                    .meta td:last-child { border-right:0; }
                    .label { width:${if (!is190) "15mm" else phoneWidth}; white-space:nowrap; font-weight:700; background:#f2f2f2; }
                    table { width: 100%; border-collapse: collapse; table-layout: fixed; }
                    .product-table th,.product-table td { border:1px solid #000; padding:${if (is190) ".65mm .5mm" else ".78mm .65mm"}; word-break:normal; overflow-wrap:anywhere; vertical-align:middle; }
                    .product-table th { font-weight:700; text-align:center; background:#ededed; }
                    .product-table th:first-child,.product-table td:first-child { width: ${if (is190) "6mm" else "8mm"}; text-align:center; }
                    .product-table th:nth-child(2),.product-table td:nth-child(2) { width:$kindWidth; text-align:center; }
                    .product-table th:nth-child(4),.product-table td:nth-child(4) { width:$qtyWidth; }
                    .product-table th:nth-child(5),.product-table td:nth-child(5) { width:$priceWidth; }
                    .product-table th:nth-child(6),.product-table td:nth-child(6) { width:$amountWidth; }
                    .num { text-align: right; white-space: nowrap; }
                    .kind { font-weight:700; }
                    .adjust-row .kind { border-left:2px solid #000; }
                    .return-row { background:#f4f4f4; }
                    .empty { text-align:center!important; padding:3mm!important; }
                    .settlement { margin-top:1mm; border:1.3px solid #000; page-break-inside:avoid; }
                    .settlement td { border-right:1px solid #000; padding:.8mm 1mm; text-align:right; }
                    .settlement td:last-child { border-right:0; }
                    .settlement span { display:block; font-size:.78em; }
                    .settlement strong { display:block; font-size:1.02em; white-space:nowrap; }
                    .settlement .grand { background:#e8e8e8; }
                    .bottom { display:grid; grid-template-columns:1.5fr 1fr 1fr; gap:2mm; align-items:end; margin-top:1.2mm; page-break-inside:avoid; }
                    .note { font-size:.82em; overflow-wrap:anywhere; }
                    .signature { border-bottom:1px solid #000; min-height:5mm; padding-bottom:.5mm; white-space:nowrap; }
                    .footer { display:flex; justify-content:space-between; border-top:1px dashed #000; margin-top:1mm; padding-top:.7mm; font-size:.72em; }
                    thead { display: table-header-group; }
                    tr { page-break-inside: avoid; break-inside: avoid; }
                    @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
                </style>
            </head>
            <body>
                <div class="document-head">
                    <div class="shop-name store-name">$storeName</div>
                    <div class="doc-title">${appString(R.string.auto_l10n_00e1d8cf5221)}</div>
                    <div class="doc-id"><div>NO. ${escapeHtml("${order.orderNumber}")}</div><div class="order-date">${sdf.format(Date(order.createdAt))}</div></div>
                </div>
                <div class="shop-line"><span class="store-phone">${appString(R.string.auto_l10n_ef58bfd9f8df)}$storePhone</span><span class="store-address">　${appString(R.string.auto_l10n_7b91e1734d9e)}$storeAddress</span></div>
                <table class="meta">
                    <tr><td class="label customer-name">${appString(R.string.home_quick_customer)}</td><td class="customer-name">${escapeHtml("${order.customerName}")}</td><td class="label customer-phone">${appString(R.string.odc_phone)}</td><td class="customer-phone">$phone</td></tr>
                    ${customerIdentityForPrint(order)?.let { identity ->
                        val label = context.getString(R.string.customer_identity_label)
                        "<tr><td class=\"label\">${escapeHtml(label)}</td><td colspan=\"3\">${escapeHtml(identity)}</td></tr>"
                    } ?: ""}
                    <tr class="customer-address"><td class="label">${appString(R.string.odc_address)}</td><td colspan="3">$address</td></tr>
                </table>
                <table class="product-table">
                    <thead><tr><th>${appString(R.string.auto_l10n_2722ecbeb014)}</th><th>${appString(R.string.auto_l10n_e4e46c7235d1)}</th><th>${appString(R.string.pe_product_name)} / ${appString(R.string.auto_l10n_53af00e12c61)}</th><th>${appString(R.string.auto_l10n_b9ae89319036)}</th><th>${appString(R.string.pe_price)}</th><th>${appString(R.string.auto_l10n_34943c40c9af)}</th></tr></thead>
                    <tbody>$itemsHtml$factoryRestockHtml$returnHtml</tbody>
                </table>
                <table class="settlement"><tr>$settlementCells</tr></table>
                <div class="bottom">
                    <div class="note print-remarks">${appString(R.string.auto_l10n_9852b0662963)}${escapeHtml(order.remarks.ifBlank { appString(R.string.customer_no_debt) })}</div>
                    <div class="signature">${appString(R.string.auto_l10n_44df432df828)}</div>
                    <div class="signature">${appString(R.string.auto_l10n_ea464983768e)}</div>
                </div>
                <div class="footer"><span>${appString(R.string.auto_l10n_37f78ea46d98)}</span><span class="print-time">${appString(R.string.auto_l10n_c04d0d95b8ba)}$printTimeText</span><span>示例</span></div>
            </body>
            </html>
        """.trimIndent()
}
}
