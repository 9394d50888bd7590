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

class HtmlBuilder(private val context: Context) {

    private fun receiptQuantity(qty: Double): String =
        if (kotlin.math.abs(qty - qty.toLong()) < 0.0001) "%.0f".format(Locale.getDefault(), qty)
        else "%.2f".format(Locale.getDefault(), qty).trimEnd('0').trimEnd('.')

    private fun receiptMoney(amount: Double): String = "%.2f".format(Locale.getDefault(), amount)

        private fun receiptItemRows(
        title: String?,
        rows: List<Triple<String, Pair<Double, String>, Pair<Double, Double>>>
    ): String {
        val html = StringBuilder()
        if (!title.isNullOrBlank()) {
            html.append(
                """<tr class="section"><td colspan="2">$title</td></tr>"""
            )
        }
        rows.forEachIndexed { index, row ->
            html.append(
                """
                    <tr class="item">
                        <td colspan="2">
                            <div class="item-name">${index + 1}. ${escapeHtml(row.first)}</div>
                            <div class="item-calc">
                                <span class="unit-price">${receiptQuantity(row.second.first)}${row.second.second} × ¥${receiptMoney(row.third.first)}</span>
                                <strong class="item-subtotal">¥${receiptMoney(row.third.second)}</strong>
                            </div>
                        </td>
                    </tr>
                """.trimIndent()
            )
        }
        if (rows.isEmpty()) {
            html.append(appString(R.string.auto_l10n_b498d65da3c1))
        }
        return html.toString()
    }

    /**
     * 订单小票打印HTML（80mm 版式）：原单、补货、退货明细及合计。
     */
    private fun buildSystemReceiptOrderHtml(
        order: Order,
        paperSize: PrintPaperFormat,
        storeInfo: PrintStoreInfo? = null
    ): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val allRestocks = order.restockRecords.flatMap { it.items }
        val priceMap = order.items.associate { it.id to it.price }
        val allReturns = order.returnRecords.flatMap { it.items }
        val restockTotal = allRestocks.sumOf { it.price * it.quantity }
        val returnTotal = allReturns.sumOf { (priceMap[it.orderItemId] ?: 0.0) * it.quantity }
        val originalTotal = order.items.sumOf { it.subTotal }
        val payable = originalTotal + restockTotal - returnTotal
        val paid = order.effectivePaidAmount()
        val due = (payable - paid).coerceAtLeast(0.0)
        val storeName = storeInfo?.name?.takeIf { it.isNotBlank() } ?: order.storeName.takeIf { it.isNotBlank() } ?: ""
        val storePhone = storeInfo?.phone?.takeIf { it.isNotBlank() } ?: ""
        val storeAddress = storeInfo?.address?.takeIf { it.isNotBlank() } ?: ""
        val originalRows = receiptItemRows(
            appString(R.string.auto_l10n_17804aebaf2c),
            order.items.map {
                Triple(it.printDisplayName(), it.quantity to it.unit, it.price to it.subTotal)
            }
        )
        val restockRows = if (allRestocks.isEmpty()) "" else receiptItemRows(
            appString(R.string.auto_l10n_01d4fe4175fc),
            allRestocks.map { row ->
                Triple(row.printDisplayName(order), row.quantity to row.unit, row.price to row.price * row.quantity)
            }
        )
        val returnRows = if (allReturns.isEmpty()) "" else receiptItemRows(
            appString(R.string.auto_l10n_b17c9ce88a6b),
            allReturns.map { row ->
                val price = priceMap[row.orderItemId] ?: 0.0
                Triple(row.printDisplayName(order), row.quantity to row.unit, price to price * row.quantity)
            }
        )

            return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>80mm${appString(R.string.auto_l10n_650c71ee70af)}</title>
                <style>
                    @page { size: ${paperSize.cssPageSize}; margin: ${paperSize.marginMm}mm; }
                    * { box-sizing: border-box; color: #000; writing-mode: horizontal-tb !important; }
                    body {
                        width: 100%;
                        margin: 0;
                        padding: 0;
                        background: #fff;
                        font-family: "Microsoft YaHei", "PingFang SC", "SimSun", sans-serif;
                        font-size: ${paperSize.bodyFontPt}pt;
                        line-height: 1.3;
                    }
                    table { width: 100%; border-collapse: collapse; table-layout: fixed; }
                    thead { display: table-header-group; }
                    tr { page-break-inside: avoid; break-inside: avoid; }
                    td { padding: 0; vertical-align: top; overflow-wrap: anywhere; word-break: normal; }
                    .head td { text-align: center; padding-bottom: 1.5mm; border-bottom: .3mm dashed #000; }
                    .store { font-size: ${paperSize.titleFontPt}pt; font-weight: 700; }
                    .doc-title { font-size: 10pt; font-weight: 700; margin-top: .7mm; }
                    .store-meta { font-size: 7.5pt; margin-top: .6mm; }
                    .repeat-id { margin-top: .8mm; font-size: 7.5pt; }
                    .meta td { padding: .55mm 0; }
                    .meta .label { width: 15mm; font-weight: 700; white-space: nowrap; }
                    .section td { padding: 1.2mm 0 .6mm; border-bottom: .25mm solid #000; font-weight: 700; }
                    .item td { padding: 1.2mm 0; border-bottom: .2mm dashed #777; }
                    .item-name { font-weight: 700; line-height: 1.35; }
                    .item-calc { display: flex; justify-content: space-between; gap: 2mm; margin-top: .5mm; }
                    .item-calc strong { white-space: nowrap; }
                    .totals { margin-top: 1.5mm; border-top: .3mm solid #000; page-break-inside: avoid; }
                    .totals td { padding: .55mm 0; }
                    .totals td:last-child { text-align: right; font-weight: 700; white-space: nowrap; }
                    .grand td { padding-top: 1mm; font-size: 10pt; font-weight: 700; }
                    .remarks, .sign, .footer { page-break-inside: avoid; break-inside: avoid; }
                    .remarks { margin-top: 1.5mm; padding-top: 1mm; border-top: .2mm dashed #000; overflow-wrap: anywhere; }
                    .sign { margin-top: 4mm; }
                    .footer { text-align: center; margin-top: 2.5mm; font-size: 7.5pt; }
                </style>
            </head>
            <body>
                <table>
                    <thead>
                        <tr class="head">
                            <td colspan="2">
                                <div class="store store-name">${escapeHtml(storeName)}</div>
                                <div class="doc-title">${appString(R.string.auto_l10n_650c71ee70af)}</div>
                                <div class="store-meta store-phone">${appString(R.string.auto_l10n_24f6419a4fcc)}${escapeHtml(storePhone)}</div>
                                <div class="store-meta store-address">${appString(R.string.auto_l10n_3d589b9b7f8a)}${escapeHtml(storeAddress)}</div>
                                <div class="repeat-id">${appString(R.string.auto_l10n_9864161e0ffe)}${order.orderNumber}</div>
                            </td>
                        </tr>
                    </thead>
                    <tbody>
                        <tr class="meta order-date"><td class="label">${appString(R.string.auto_l10n_b6fed9af8313)}</td><td>${dateFormat.format(Date(order.createdAt))}</td></tr>
                        <tr class="meta customer-name"><td class="label">${appString(R.string.home_quick_customer)}</td><td>${escapeHtml(order.customerName.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        <tr class="meta customer-phone"><td class="label">${appString(R.string.odc_phone)}</td><td>${escapeHtml(order.customerPhone.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        ${customerIdentityForPrint(order)?.let { identity -> val identityLabel = context.getString(R.string.customer_identity_label); "<tr class=\"meta\"><td class=\"label\">${escapeHtml(identityLabel)}</td><td>${escapeHtml(identity)}</td></tr>" } ?: ""}
                        <tr class="meta customer-address"><td class="label">${appString(R.string.odc_address)}</td><td>${escapeHtml(order.address.ifBlank { appString(R.string.auto_l10n_287a1d10348b) })}</td></tr>
                        $originalRows
                        $restockRows
                        $returnRows
                    </tbody>
                </table>
                <table class="totals">
                    <tr><td>${appString(R.string.auto_l10n_aa256097cdf2)}</td><td>¥${receiptMoney(originalTotal)}</td></tr>
                    ${if (restockTotal > 0.0) "<tr><td>${appString(R.string.auto_l10n_3d3a6315abfb)}</td><td>¥${receiptMoney(restockTotal)}</td></tr>" else ""}
                    ${if (returnTotal > 0.0) "<tr><td>${appString(R.string.auto_l10n_a968162b3723)}</td><td>-¥${receiptMoney(returnTotal)}</td></tr>" else ""}
                    <tr class="grand"><td>${appString(R.string.auto_l10n_8405f5798a7f)}</td><td>¥${receiptMoney(payable)}</td></tr>
                    <tr><td>${appString(R.string.auto_l10n_819f333ea265)}</td><td>¥${receiptMoney(paid)}</td></tr>
                    <tr><td>${appString(R.string.auto_l10n_36a6acb4e04f)}</td><td>¥${receiptMoney(due)}</td></tr>
                </table>
                <div class="remarks print-remarks">${appString(R.string.auto_l10n_9852b0662963)}${escapeHtml(order.remarks.takeIf { it.isNotBlank() } ?: appString(R.string.customer_no_debt))}</div>
                <div class="sign">${appString(R.string.auto_l10n_ea464983768e)}________________</div>
                <div class="footer">
                    <span class="print-time">${appString(R.string.auto_l10n_18ba28905305)}${dateFormat.format(Date())}${appString(R.string.auto_l10n_2d4b557dcf60)}
                </div>
            </body>
            </html>
        """.trimIndent()
    }

}
