package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class HtmlBuilder {

    /**
     * Compact delivery batch page: meta table, items table, totals, remarks,
     * signature line and footer.
     */
    private fun buildDeliveryCompactHtml(
        deliveryBatch: DeliveryBatch,
        deliveryItems: List<DeliveryItem>,
        paperFormat: PrintPaperFormat,
        storeInfo: PrintStoreInfo? = null
    ): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val order = OrderRepository.getOrderById(deliveryBatch.orderId)
        val storeLabel = storeInfo?.name?.takeIf { it.isNotBlank() }
            ?: order?.storeName?.takeIf { it.isNotBlank() }
            .orEmpty()

        val itemRows = buildString {
            deliveryItems.forEachIndexed { index, item ->
                val total = item.price * item.quantity
                val displayName = item.printDisplayName().ifBlank { appString(R.string.auto_l10n_81918f2f9c19) }
                append(
                    """${index + 1}${escapeHtml(displayName)}</td>
                        <td class="num">${item.quantity}${escapeHtml(item.unit)}</td>
                        <td class="num">${formatMoney(item.price)}</td>
                        <td class="num">${formatMoney(total)}""".trimIndent()
                )
            }
            if (deliveryItems.isEmpty()) {
                append("<tr><td colspan=\"5\" class=\"empty\">" + appString(R.string.delivery_print_empty_batch))
            }
        }

        val totalAmount = deliveryItems.sumOf { it.price * it.quantity }
        val customerName = (deliveryBatch.customerName.takeIf { it.isNotBlank() }
            ?: order?.customerName.orEmpty()).ifBlank { "" }
        val customerPhone = (deliveryBatch.customerPhone.takeIf { it.isNotBlank() }
            ?: order?.customerPhone.orEmpty()).ifBlank { "" }
        val deliveryAddress = (deliveryBatch.destinationAddress.takeIf { it.isNotBlank() }
            ?: order?.address.orEmpty()).ifBlank { "" }
        val driverName = deliveryBatch.deliveryPerson
            ?.takeIf { it.isNotBlank() }
            ?: deliveryBatch.assignedDriver.takeIf { it.isNotBlank() }.orEmpty()
        val remarks = listOf(
            deliveryBatch.remarks,
            deliveryBatch.deliveryRemarks,
            order?.remarks.orEmpty()
        ).filter { it.isNotBlank() }.distinct().joinToString("")

        val titleFontPt = paperFormat.titleFontPt
        val bodyFontPt = paperFormat.bodyFontPt
        val documentTitle = if (paperFormat.templateKind == PrintTemplateKind.SYSTEM_RECEIPT) {
            appString(R.string.delivery_print_receipt_title)
        } else {
            appString(R.string.auto_l10n_ac281a3cccad)
        }
        val orderNoLabel = appString(R.string.delivery_print_order_no)
        val batchLabel = appString(R.string.inv_tab_batches)
        val customerLabel = appString(R.string.home_quick_customer)
        val phoneLabel = appString(R.string.odc_phone)
        val addressLabel = appString(R.string.auto_l10n_3d589b9b7f8a).trimEnd(*charArrayOf())
        val driverLabel = appString(R.string.delivery_driver)
        val warehouseLabel = appString(R.string.warehouse_label, "").trimEnd(*charArrayOf())
        val warehouseValue = deliveryBatch.warehouseName?.takeIf { it.isNotBlank() }.orEmpty()
        val printDateLabel = appString(R.string.auto_l10n_b2778afe0187).trimEnd(*charArrayOf())
        val itemNameLabel = appString(R.string.product_name)
        val qtyLabel = appString(R.string.product_qty_label)
        val unitPriceLabel = appString(R.string.unit_price_label)
        val amountLabel = appString(R.string.bluetooth_receipt_amount)
        val totalAmountLabel = appString(R.string.delivery_print_batch_total)
        val remarksText = remarks.ifBlank { "" }
        val receivedRemarkLabel = appString(R.string.auto_l10n_7f86cd83cf9b)
        val receiverLabel = appString(R.string.auto_l10n_a0460ed1674c)
        val footerBrand = appString(R.string.delivery_print_compact_footer)

        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>$documentTitle ${escapeHtml(deliveryBatch.batchNumber)}</title>
                <style>
                    @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                    * { box-sizing: border-box; color: #000; }
                    body {
                        margin: 0;
                        padding: 0;
                        font-family: "SimSun", "Songti SC", "Noto Serif SC", "Microsoft YaHei", serif;
                        font-size: ${bodyFontPt}pt;
                        line-height: 1.35;
                    }
                    h1 { margin: 0 0 2mm; font-size: ${titleFontPt}pt; text-align: center; letter-spacing: .12em; }
                    .store { text-align: center; font-weight: 700; }
                    .meta { width: 100%; border-collapse: collapse; margin: 2mm 0 3mm; }
                    .meta td { padding: 1.1mm 1.4mm; border: .25mm solid #000; vertical-align: top; }
                    .label { width: 18%; font-weight: 700; white-space: nowrap; background: #f3f3f3; }
                    table.items { width: 100%; border-collapse: collapse; table-layout: fixed; }
                    table.items th, table.items td { border: .25mm solid #000; padding: 1.2mm 1mm; }
                    table.items th { font-weight: 700; background: #eee; }
                    .num { text-align: right; white-space: nowrap; }
                    .empty { text-align: center; }
                    .totals { margin-top: 2mm; text-align: right; font-weight: 700; }
                    .sign { width: 100%; margin-top: 6mm; border-collapse: collapse; }
                    .sign td { width: 50%; padding-top: 8mm; }
                    .footer { text-align: center; margin-top: 3mm; font-size: ${max(7.0, bodyFontPt - 1.5)}pt; }
                </style>
            </head>
            <body>
                <div class="store">${escapeHtml(storeLabel)}</div>
                <h1>$documentTitle</h1>
                <table class="meta">
                    <tr><td class="label">${escapeHtml(orderNoLabel)}${escapeHtml(order?.orderNumber.orEmpty())}</td><td class="label">${escapeHtml(batchLabel)}${escapeHtml(deliveryBatch.batchNumber)}${escapeHtml(customerLabel)}${escapeHtml(customerName)}</td><td class="label">${escapeHtml(phoneLabel)}${escapeHtml(customerPhone)}${escapeHtml(addressLabel)}</td><td colspan="3">${escapeHtml(deliveryAddress)}${escapeHtml(driverLabel)}${escapeHtml(driverName)}</td><td class="label">${escapeHtml(warehouseLabel)}${escapeHtml(warehouseValue)}${escapeHtml(printDateLabel)}</td><td colspan="3">${dateFormat.format(Date())}</td></tr>
                </table>
                <table class="items">
                    <thead>
                        <tr>
                            <th style="width:8%">#</th>
                            <th>${escapeHtml(itemNameLabel)}</th>
                            <th style="width:16%">${escapeHtml(qtyLabel)}</th>
                            <th style="width:16%">${escapeHtml(unitPriceLabel)}</th>
                            <th style="width:18%">${escapeHtml(amountLabel)}$itemRows</tbody>
                </table>
                <div class="totals">${escapeHtml(totalAmountLabel)}${formatMoney(totalAmount)}</div>
                <div>${escapeHtml(appString(R.string.auto_l10n_400b393cae58, remarksText))}</div>
                <table class="sign">
                    <tr>
                        <td>${escapeHtml(receivedRemarkLabel)}${escapeHtml(receiverLabel)}______________</td>
                    </tr>
                </table>
                <div class="footer">${escapeHtml(footerBrand)}</div>
            </body>
            </html>
        """.trimIndent()
    }

    private fun formatMoney(value: Double): String {
        val locale = Locale.getDefault()
        return String.format(locale, "", value)
    }

}
