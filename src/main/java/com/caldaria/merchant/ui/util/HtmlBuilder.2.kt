package com.caldaria.merchant.ui.util

import android.content.Context
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds print and PDF HTML from an order. Images are inlined as Base64 data, so the output needs
 * no further loading.
 */
class HtmlBuilder(private val context: Context) {
    // 图片加载失败时返回的占位图
    private val PLACEHOLDER_IMG: String

    /**
     * 生成HTML格式（支持打印和PDF生成）
     * @param paperFormat 纸张格式（A4 或 A5）
     * @param storeInfo 商户信息，为null时店铺名取自订单，电话和地址显示未填写
     */
    private fun buildStandardOrderHtml(order: Order, paperFormat: PrintPaperFormat, storeInfo: PrintStoreInfo?): String {
        // Both formatters use the device locale. The print time is the moment of rendering, and
        // the order date comes from createdAt in epoch milliseconds.
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        val orderDateFormat = java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault())
        val printTimeStr = dateFormat.format(java.util.Date())
        val orderDateStr = orderDateFormat.format(java.util.Date(order.createdAt))
        // Printable body height in CSS pixels: paper height minus top and bottom margins, at 3.78
        // px per mm (96 px per 25.4 mm). For example, A4 with marginMm = 10 gives (297 - 20) *
        // 3.78 = 1047.06. The page script compares document height against this value. Any other
        // format yields 0.0, so any page with content is marked multipage.
        val printBodyHeightPx = when (paperFormat) {
            PrintPaperFormat.A4 -> (297 - paperFormat.marginMm * 2) * 3.78
            PrintPaperFormat.A5 -> (210 - paperFormat.marginMm * 2) * 3.78
            else -> 0.0
        }
        // 状态标签
        val statusLabel = order.status.displayName
        // Display names are used as they are, without escaping.
        val paymentLabel = order.paymentMethod.displayName
        // The order of the branches matters. Nothing outstanding means paid, even when
        // effectivePaidAmount is also positive. "Partial" needs both a positive paid amount and
        // something still outstanding.
        val paidLabel = when {
            outstandingAmount(order) <= 0.0 -> "已付款"
            effectivePaidAmount(order) > 0.0 -> "部分付款"
            else -> "未付款"
        }
        
        // 优先使用传入的商户信息，店铺名为空时回退到订单中的店铺名
        val storeName = storeInfo?.name?.takeIf { it.isNotBlank() }
            ?: order.storeName?.takeIf { it.isNotBlank() }
            ?: "店铺名称未设置"
        // Blank values are treated like null, so an empty phone or address prints the not-filled
        // text.
        val storePhone = storeInfo?.phone?.takeIf { it.isNotBlank() } ?: "未填写"
        val storeAddress = storeInfo?.address?.takeIf { it.isNotBlank() } ?: "未填写"
        
        // 品牌Logo（Base64）
        val hejiLogoBase64 = generateHejiLogoBase64()
        // 客户签名：取最近签收的、带签名图片的配送批次
        val latestSignedBatch = order.deliveryBatches
            .filter { !it.signatureImageUrl.isNullOrBlank() }
            .maxByOrNull { batch ->
                batch.signatureSignedAt ?: batch.actualDeliveryTime?.toEpochMilli() ?: 0L
            }
        // The signature comes from the batch with the latest signatureSignedAt, falling back to
        // actualDeliveryTime and then 0. On a tie, maxByOrNull keeps the first batch in list
        // order. A load that returns PLACEHOLDER_IMG is dropped by equality, so the customer box
        // stays empty instead of showing the failure image.
        val customerSignatureBase64 = latestSignedBatch?.signatureImageUrl
            ?.let { loadImageAsBase64(it) }
            ?.takeIf { it != PLACEHOLDER_IMG }
        val customerSignatureImgHtml = customerSignatureBase64?.let {
            "<img class=\"customer-signature-image\" src=\"$it\" alt=\"customer signature\" />"
        } ?: ""
        // A blank logo result falls back to a bordered text badge of the same 5.5 mm size, so the
        // header grid keeps its shape.
        val hejiLogoImg = if (hejiLogoBase64.isNotBlank()) {
            "<img src=\"$hejiLogoBase64\" class=\"heji-logo\" alt=\"禾记\" />"
        } else {
            "<span class=\"heji-logo-fallback\">${appString(R.string.auto_l10n_2c8cfde621ae)}</span>"
        }
        // 二维码（用于顶部）
        val qrCodeImg = generateQrCodeBase64(order.id)
        // If QR generation returns blank, an empty bordered box of the QR column's size takes its
        // place, so the title stays centered between the three grid columns.
        val topQrCodeImg = if (qrCodeImg.isNotBlank()) {
            """
            <div class="top-qr">
                <img src="$qrCodeImg" class="top-qr-image" alt="${appString(R.string.auto_l10n_2e7cbbc05bbe)}" />
                <div>${appString(R.string.auto_l10n_cc00c8c87660)}</div>
            </div>
            """.trimIndent()
        } else {
            "<div class=\"top-qr top-qr-empty\">${appString(R.string.auto_l10n_5a66ca62d678)}</div>"
        }
        
        // 商品列表（带图片，所有商品都显示）
        // 原单金额：订单商品小计之和
        val originalSubTotal = order.items.sumOf { it.subTotal }

        val allRestockItems = mutableListOf<RestockItem>()
        order.restockRecords.forEach { record: RestockRecord ->
            allRestockItems.addAll(record.items)
        }
        // Restock rows are collected across all records before any totals, because both the
        // summary switch and the totals need the combined list.
        val hasRestock = allRestockItems.isNotEmpty()
        // Counts only records that actually contain items.
        val hasReturnItems = order.returnRecords.any { it.items.isNotEmpty() }
        // Any restock item, or any return record that has items, switches the footer label to the
        // original-amount wording and turns on the summary card.
        val isNetPricing = hasRestock || hasReturnItems
        val displayTotalLabel = if (isNetPricing) "原单金额" else "订单合计金额"

        // Restock lines are priced with the restock item's own price, not the order item's. The
        // restock section's rows and subtotal use the same price × quantity, so they agree with
        // this total.
        val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
        val restockTotalCount = allRestockItems.sumOf { it.quantity }

        // Keyed by order item id. If ids repeat, associateBy keeps the last item for that id.
        val orderItemById = order.items.associateBy { it.id }
        // Returned quantity is priced at the original order item's price, looked up by
        // orderItemId. An unknown id contributes 0.0 instead of failing.
        val returnTotal = order.returnRecords.sumOf { record: ReturnRecord ->
            record.items.sumOf { returnItem: ReturnItem ->
                val orderItem = orderItemById[returnItem.orderItemId]
                (orderItem?.price ?: 0.0) * returnItem.quantity
            }
        }

        // Net amount shown in the summary card. Example: items 500.00, restock 2 × 30.00 = 60.00,
        // returns 2 × 20.00 = 40.00 gives 500 + 60 - 40 = 520.00. The product table footer still
        // shows originalSubTotal, not this value.
        val adjustedTotal = originalSubTotal + restockTotal - returnTotal
        
        // Rows are numbered from 1 in order-item order.
        val itemsHtml = buildString {
            order.items.forEachIndexed { index, item ->
                val itemNum = index + 1
                // 获取商品图片
                val product = ProductRepository.getProductById(item.productId)
                // The placeholder is used when the product is not found or the loader returns
                // null, so every row keeps an image cell and the columns stay aligned.
                val productImageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
                val imgHtml = """<img src="$productImageBase64" class="product-image" />"""
                // The display name is escaped here once and reused by both row variants.
                val displayName = escapeHtml(printDisplayName(item))
                
                // 薄膜公斤特殊处理：14公斤=1卷
                if (item.productName.contains("薄膜", ignoreCase = true) && item.unit.equals("公斤", ignoreCase = true)) {
                    // Film sold by the kilogram also shows a roll count at 14 kg per roll. For
                    // example, 35 kg becomes 35 / 14.0 = 2.50. This applies only when the name
                    // contains 薄膜 and the unit is 公斤 (case-insensitive).
                    val rollCount = item.quantity / 14.0
                    val rollText = String.format("%.2f", rollCount)
                    val rollUnit = appString(R.string.auto_l10n_cbda8a27f194)
                    append("""
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>$displayName</td>
                            <td>${formatQuantity(item.quantity)} ${escapeHtml(item.unit)}（${rollText} $rollUnit</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent())
                } else {
                    append("""
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>$displayName</td>
                            <td>${formatQuantity(item.quantity)} ${escapeHtml(item.unit)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent())
                }
            }
            // 如果没有商品，显示空状态
            if (order.items.isEmpty()) {
                // Added only when the order has no items. The total row below then shows ¥0.00.
                append(appString(R.string.auto_l10n_ce9fa54cdd42))
            }
        }
        
        // 金额汇总卡片（有补货或退货时显示）
        val summaryHtml = if (isNetPricing) {
            """
            <div class="summary-card">
                <div class="summary-title">${appString(R.string.auto_l10n_7980c18d27ff)}</div>
                <table class="summary-table">
                    <tr>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_cc4a54a022ab)}</div>
                            <div class="stat-value">¥${String.format("%.2f", originalSubTotal)}</div>
                        </td>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_22beeebf3882)}</div>
                            <div class="stat-value">¥${String.format("%.2f", restockTotal)}</div>
                            <div class="stat-sub">${appString(R.string.auto_l10n_6a879b20d86e)}${formatQuantity(restockTotalCount)}</div>
                        </td>
                        <td class="summary-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_2a8998377813)}</div>
                            <div class="stat-value">- ¥${String.format("%.2f", returnTotal)}</div>
                        </td>
                        <td class="summary-cell summary-total-cell">
                            <div class="stat-label">${appString(R.string.auto_l10n_6ab6b94b73ff)}</div>
                            <div class="stat-value">¥${String.format("%.2f", adjustedTotal)}</div>
                        </td>
                    </tr>
                </table>
            </div>
            """.trimIndent()
        } else {
            ""
        }
        
        // 补货明细（与订单商品表样式一致）
        val orderItemIdToProductId = order.items.associateBy({ it.id }, { it.productId })
        val restockHtml = buildString {
            // Restock items from all records, in record order, so row numbers run on across
            // records instead of restarting per record.
            val allRestockItems = mutableListOf<RestockItem>()
            order.restockRecords.forEach { record: RestockRecord ->
                allRestockItems.addAll(record.items)
            }
            if (allRestockItems.isNotEmpty()) {
                val restockRowsHtml = allRestockItems.mapIndexed { index, item ->
                    val itemNum = index + 1
                    // Line amount is price × quantity. The subtotal row after the list sums the
                    // same products.
                    val amount = item.price * item.quantity
                    // The restock item's image is resolved through its orderItemId to the order
                    // item's productId. If there is no matching order item or product, the
                    // placeholder image is used.
                    val productId = orderItemIdToProductId[item.orderItemId]
                    val product = productId?.let { ProductRepository.getProductById(it) }
                    val productImageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
                    val imgHtml = """<img src="$productImageBase64" class="product-image" />"""

                    // 薄膜特殊处理：14公斤=1卷
                    val qtyText = if (item.productName.contains("薄膜", ignoreCase = true) && item.unit.equals("公斤", ignoreCase = true)) {
                        // Same 14 kg per roll conversion as the order rows, so restock quantities
                        // read the same way as the original lines.
                        val rollCount = item.quantity / 14.0
                        val rollText = String.format("%.2f", rollCount)
                        "${formatQuantity(item.quantity)} ${escapeHtml(item.unit)}（${rollText} 卷）"
                    } else {
                        "${formatQuantity(item.quantity)} ${escapeHtml(item.unit)}"
                    }

                    """
                        <tr>
                            <td>${itemNum}</td>
                            <td class="product-image-cell" style="text-align:center;">$imgHtml</td>
                            <td>${escapeHtml(printDisplayName(item, order))}</td>
                            <td>${qtyText}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", amount)}</td>
                        </tr>
                    """.trimIndent()
                }.joinToString("\n")

                // 补货小计（放在补货明细列表之后）
                val restockSubtotal = allRestockItems.sumOf { it.price * it.quantity }
                
                append("""
                    <h3 class="section-heading restock-heading">${appString(R.string.auto_l10n_01d4fe4175fc)}</h3>
                    <table>
                            <thead>
                                <tr>
                                    <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                                    <th class="product-image-cell" width="10%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                                    <th width="34%">${appString(R.string.pe_product_name)}</th>
                                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                                    <th width="15%">${appString(R.string.pe_price)}</th>
                                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                                </tr>
                            </thead>
                            <tbody>
                                $restockRowsHtml
                                <tr>
                                    <td colspan="5" style="text-align:right;">${appString(R.string.auto_l10n_a8ea23642dd1)}</td>
                                    <td style="font-weight:bold;">¥${String.format("%.2f", restockSubtotal)}</td>
                                </tr>
                            </tbody>
                    </table>
                    """.trimIndent())
            }
        }

        // 构建退货明细（单独分区，按退货单逐单罗列）
        val returnHtml = buildString {
            // Return tables are listed oldest first. sortedBy is stable, so records with equal
            // createdAt keep their stored order.
            val sortedReturnRecords = order.returnRecords
                .sortedBy { it.createdAt }

            // This checks only for return records, not return items. A record with an empty item
            // list still produces the heading and a table with just its 0.00 total row, while the
            // summary card depends on hasReturnItems.
            if (order.returnRecords.isNotEmpty()) {
                append("""<h3 class="section-heading return-heading">退货明细</h3>""")

                val orderItemsMap = order.items.associateBy { it.id }
                // Uses the same order-item price lookup as returnTotal, so the closing refund line
                // matches the summary card figure.
                val totalReturnRefund = sortedReturnRecords.sumOf { rec ->
                    rec.items.sumOf { it.quantity * (orderItemsMap[it.orderItemId]?.price ?: 0.0) }
                }

                // Each return record gets its own time line, item table and record total, joined
                // with no separator.
                val returnRecordsHtml = sortedReturnRecords
                    .joinToString("") { returnRecord ->
                        val recordTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                            .format(Date(returnRecord.createdAt))

                        // Per-record refund. A return item whose orderItemId has no matching order
                        // item counts at price 0.0 and shows ¥0.00 on its row.
                        val recordTotalRefund = returnRecord.items.sumOf { ri ->
                            val price = orderItemsMap[ri.orderItemId]?.price ?: 0.0
                            ri.quantity * price
                        }

                        val recordItemsHtml = returnRecord.items
                            .mapIndexed { index, item ->
                                val itemNum = index + 1
                                // Each row uses the same price lookup as the record total, so the
                                // rows add up to the record's total row.
                                val price = orderItemsMap[item.orderItemId]?.price ?: 0.0
                                val subTotal = item.quantity * price
                                """
                        <tr>
                            <td>$itemNum</td>
                            <td>${escapeHtml(printDisplayName(item, order))}</td>
                            <td>${formatQuantity(item.quantity)} ${escapeHtml(item.unit)}</td>
                            <td>¥${String.format("%.2f", price)}</td>
                            <td>¥${String.format("%.2f", subTotal)}</td>
                        </tr>
                        """.trimIndent()
                            }
                            .joinToString("\n")

                        """
                        <div style="font-size:13px;margin:6px 0;">${appString(R.string.auto_l10n_4fff37e0d6ca)}$recordTime</div>
                        <table>
                            <thead>
                                <tr>
                                    <th width="8%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                                    <th width="42%">${appString(R.string.pe_product_name)}</th>
                                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                                    <th width="15%">${appString(R.string.pe_price)}</th>
                                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordItemsHtml
                                <tr>
                                    <td colspan="4" style="text-align:right;font-weight:bold;">${appString(R.string.auto_l10n_4d1a0419cb58)}</td>
                                    <td style="font-weight:bold;">¥${String.format("%.2f", recordTotalRefund)}</td>
                                </tr>
                            </tbody>
                        </table>
                        """.trimIndent()
                    }
                append(returnRecordsHtml)

                // The grand refund across all records is placed after the last record's table.
                append(appString(R.string.auto_l10n_17d906769c90, String.format("%.2f", totalReturnRefund)))
            }
        }
        // Text fields from the order and store info pass through escapeHtml. Resource strings,
        // enum display names and generated data URIs are inserted as they are. The multipage
        // threshold is formatted with Locale.US so the JavaScript literal always uses a dot as the
        // decimal point. The script toggles is-multipage 120 ms after load and again at 360 ms
        // from start, so late image layout is still measured. That class shows the fixed
        // order-number marker only in print. The screen body width approximates the paper width at
        // 3.78 px/mm (148 mm ≈ 559 px for A5, 210 mm ≈ 794 px otherwise). The padding applies the
        // same conversion to marginMm, so the preview matches the printed box. thead is a
        // table-header-group, so column headers repeat on each printed page.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>${appString(R.string.auto_l10n_00e1d8cf5221)}</title>
                <style>
                    @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                    * { box-sizing: border-box; writing-mode: horizontal-tb !important; text-orientation: mixed !important; }
                    body { font-family: 'Microsoft YaHei', 'PingFang SC', 'Noto Sans SC', Arial, sans-serif; margin: 0; padding: 0; font-size: ${paperFormat.bodyFontPt}pt; line-height: ${if (paperFormat == PrintPaperFormat.A5) "1.42" else "1.5"}; color: #292621; background: #fff; }
                    .header { margin-bottom: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "9px"}; break-inside: avoid; page-break-inside: avoid; }
                    .document-header { display: grid; grid-template-columns: ${paperFormat.qrCodeMm}mm 1fr ${paperFormat.qrCodeMm}mm; align-items: center; min-height: ${paperFormat.qrCodeMm}mm; column-gap: 3mm; }
                    .document-title { text-align: center; min-width: 0; }
                    .document-kicker { color: #7a7167; font-size: .72em; font-weight: 700; letter-spacing: .22em; margin-bottom: 2px; }
                    h2 { margin: 2px 0 6px; font-size: ${paperFormat.titleFontPt}pt; font-weight: 800; color: #211f1c; letter-spacing: .1em; font-family: 'STSong', 'Songti SC', 'Noto Serif SC', serif; }
                    .title-rule { height: 3px; border-top: 1px solid #282521; border-bottom: 1px solid #b8afa4; margin-top: 3px; }
                    .top-qr { width: ${paperFormat.qrCodeMm}mm; text-align: center; color: #5d5852; font-size: ${if (paperFormat == PrintPaperFormat.A5) "6.8pt" else "7.5pt"}; font-weight: 650; line-height: 1.15; }
                    .top-qr-image { display: block; width: ${paperFormat.qrCodeMm - 3}mm; height: ${paperFormat.qrCodeMm - 3}mm; margin: 0 auto 1px; }
                    .top-qr-empty { height: ${paperFormat.qrCodeMm}mm; border: 1px solid #c9c3bb; display: flex; align-items: center; justify-content: center; }
                    .top-brand { text-align: center; }
                    .top-brand .heji-logo { width: ${paperFormat.qrCodeMm - 4}mm; height: ${paperFormat.qrCodeMm - 4}mm; }
                    .top-brand-name { margin-top: 1px; color: #4f4942; font-size: ${if (paperFormat == PrintPaperFormat.A5) "7pt" else "8pt"}; font-weight: 800; letter-spacing: .18em; }
                    .info-table { width: 100%; border-collapse: collapse; table-layout: fixed; margin: 0 0 ${if (paperFormat == PrintPaperFormat.A5) "9px" else "12px"}; border: 1px solid #cfc9c1; }
                    .info-table td { padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 7px" else "7px 9px"}; min-height: 25px; font-size: inherit; line-height: 1.42; background: #fff; border-color: #ded9d2; overflow-wrap: anywhere; }
                    .info-label { font-weight: 750; color: #59544e; white-space: nowrap; background: #f5f3f0 !important; padding-right: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "9px"} !important; }
                    .info-label-content { display: inline-flex; align-items: center; gap: ${if (paperFormat == PrintPaperFormat.A5) "3px" else "5px"}; white-space: nowrap; }
                    .info-icon { width: ${if (paperFormat == PrintPaperFormat.A5) "4.2mm" else "4.8mm"}; height: ${if (paperFormat == PrintPaperFormat.A5) "4.2mm" else "4.8mm"}; object-fit: contain; flex: 0 0 auto; }
                    .status-line { color: #403c37; font-size: ${if (paperFormat == PrintPaperFormat.A5) "8pt" else "9.2pt"}; font-weight: 650; letter-spacing: .01em; background: #f5f3f0 !important; text-align: center; padding-top: 6px !important; padding-bottom: 6px !important; }
                    .status-divider { color: #a19a91; padding: 0 .7em; }
                    table { width: 100%; border-collapse: collapse; margin-bottom: ${if (paperFormat == PrintPaperFormat.A5) "8px" else "12px"}; }
                    th { background-color: #ece8e1; color: #302c27; text-align: left; padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 4px" else "7px 6px"}; border: 1px solid #bdb4a8; font-size: inherit; font-weight: 750; }
                    td { padding: ${if (paperFormat == PrintPaperFormat.A5) "5px 4px" else "7px 6px"}; border: 1px solid #d8d1c8; font-size: inherit; vertical-align: top; word-break: normal; overflow-wrap: anywhere; }
                    .footer { margin-top: 15px; text-align: center; font-size: 12px; color: #625c55; }
                    .page-order-marker { display:none; position:fixed; right:0; bottom:0; padding:2mm 3mm; border:1px solid #bdb4a8; border-radius:4px; background:#fff; color:#4f4942; font-size:8pt; font-weight:700; letter-spacing:.04em; }
                    .brand-signature { display: inline-flex; align-items: center; justify-content: center; gap: 5px; font-weight: 750; color: #292621; letter-spacing: .08em; vertical-align: middle; }
                    .heji-logo { width: 5.5mm; height: 5.5mm; object-fit: contain; vertical-align: middle; }
                    .heji-logo-fallback { display: inline-flex; width: 5.5mm; height: 5.5mm; align-items: center; justify-content: center; border: 1px solid #8f795f; border-radius: 25%; font-size: 8pt; }
                    .signature-table { width: 100%; border-collapse: separate; border-spacing: ${if (paperFormat == PrintPaperFormat.A5) "8px" else "14px"} 0; margin-top: 16px; }
                    .signature-table td { width: 50%; border: none; padding: 0; vertical-align: top; }
                    .signature-card { height: ${if (paperFormat == PrintPaperFormat.A5) "18mm" else "23mm"}; border: 1px solid #bdb4a8; border-radius: 6px; padding: ${if (paperFormat == PrintPaperFormat.A5) "6px" else "8px 10px"}; background: #fff; }
                    .signature-title { font-size: .9em; font-weight: 700; color: #4f4942; letter-spacing: .04em; }
                    .signature-space { height: ${if (paperFormat == PrintPaperFormat.A5) "10mm" else "14mm"}; }
                    .customer-signature-image { display:block; width:100%; height:100%; object-fit:contain; }
                    .signature-date-row { margin-top: 5px; padding-top: 4px; border-top: 1px solid #d8d1c8; font-size: .82em; color: #625d57; text-align: right; letter-spacing: .04em; }
                    .section-heading { margin: 12px 0 6px; padding-left: 7px; border-left: 3px solid #96724a; color: #4b4034; font-size: 1.08em; }
                    .restock-heading { border-left-color: #96724a; }
                    .return-heading { border-left-color: #9a6252; color: #70483d; }
                    .summary-card { border: 1.5px solid #b9a991; border-radius: 8px; padding: ${if (paperFormat == PrintPaperFormat.A5) "6px 7px" else "9px 10px"}; background: #fbfaf7; margin: 10px 0; break-inside: avoid; page-break-inside: avoid; }
                    .summary-title { font-weight: bold; color: #5e4b35; margin-bottom: 6px; font-size: 1.08em; }
                    .summary-table { margin-bottom: 0; table-layout: fixed; }
                    .summary-table td { width: 25%; text-align: center; }
                    .summary-cell { border: 1px solid #ddd6cc; background: #f8f6f2; }
                    .summary-total-cell { background: #f0e9df; border-color: #c5b49e; }
                    .stat-label { color: #666; font-size: 12px; margin-bottom: 4px; }
                    .stat-value { font-size: 1.12em; font-weight: bold; margin-bottom: 2px; white-space: nowrap; }
                    .stat-sub { font-size: .82em; color: #667085; }
                    .product-image { display:block; margin:0 auto; width:${paperFormat.productImageMm}mm; height:${paperFormat.productImageMm}mm; object-fit:contain; }
                    .signature-table, .footer { break-inside: avoid; page-break-inside: avoid; }
                    tr { break-inside: avoid; page-break-inside: avoid; }
                    thead { display: table-header-group; }
                    tfoot { display: table-footer-group; }
                    img { max-width: 100%; vertical-align: middle; }
                    /* App ${appString(R.string.auto_l10n_582fe2a893b6)} PDF ${appString(R.string.auto_l10n_0e2d3a3c09c2)} WebView ${appString(R.string.auto_l10n_2d196ff91cab)} @page ${appString(R.string.auto_l10n_7d40cb1e5555)} A4 ${appString(R.string.auto_l10n_cc19896c94b0)} */
                    @media screen { body { width: ${if (paperFormat == PrintPaperFormat.A5) "559px" else "794px"}; padding: ${paperFormat.marginMm * 3.78}px; } }
                    @media print {
                        body { -webkit-print-color-adjust: exact; print-color-adjust: exact; }
                        body.is-multipage .page-order-marker { display:block; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <div class="document-header">
                        <div class="top-brand">${hejiLogoImg}<div class="top-brand-name">禾记</div></div>
                        <div class="document-title">
                            <div class="document-kicker">HEJI · SALES DOCUMENT</div>
                            <h2><span class="store-name">${escapeHtml(storeName)} </span>${appString(R.string.auto_l10n_00e1d8cf5221)}</h2>
                        </div>
                        $topQrCodeImg
                    </div>
                    <div class="title-rule"></div>
                </div>
                
                <table class="info-table">
                    <colgroup>
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "18%" else "15%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "32%" else "35%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "18%" else "15%"}">
                        <col style="width:${if (paperFormat == PrintPaperFormat.A5) "32%" else "35%"}">
                    </colgroup>
                    <tr>
                        <td class="info-label">${infoLabel(this, R.drawable.heji_spot_orders, appString(R.string.edit_order_number))}</td>
                        <td>${escapeHtml(order.orderNumber)}</td>
                        <td class="info-label order-date">${infoLabel(this, R.drawable.heji_order_order_date, appString(R.string.auto_l10n_02f40a2c64dc))}</td>
                        <td class="order-date">$orderDateStr</td>
                    </tr>
                    <tr>
                        <td class="info-label customer-name">${infoLabel(this, R.drawable.heji_spot_customers, appString(R.string.home_quick_customer))}</td>
                        <td class="customer-name">${escapeHtml(order.customerName)}</td>
                        <td class="info-label customer-phone">${infoLabel(this, R.drawable.heji_utility_phone_brand, appString(R.string.mp_contact_phone))}</td>
                        <td class="customer-phone">${if (order.customerPhone.isNullOrBlank()) appString(R.string.auto_l10n_287a1d10348b) else escapeHtml(order.customerPhone)}</td>
                    </tr>
                    ${customerIdentityForPrint(order)?.let { identity ->
                        "<tr><td class=\"info-label\">${escapeHtml(context.getString(R.string.customer_identity_label))}</td><td colspan=\"3\">${escapeHtml(identity)}</td></tr>"
                    } ?: ""}
                    <tr class="customer-address">
                        <td class="info-label">${infoLabel(this, R.drawable.heji_utility_location, appString(R.string.auto_l10n_ddb93504658c))}</td>
                        <td colspan="3">${if (order.address.isNullOrBlank()) appString(R.string.auto_l10n_287a1d10348b) else escapeHtml(order.address)}</td>
                    </tr>
                    <tr>
                        <td class="info-label store-phone">${infoLabel(this, R.drawable.heji_settings_shop, appString(R.string.shop_phone))}</td>
                        <td class="store-phone">${escapeHtml(storePhone)}</td>
                        <td class="info-label print-time">${infoLabel(this, R.drawable.heji_utility_print, appString(R.string.auto_l10n_c6c8ea704ced))}</td>
                        <td class="print-time">$printTimeStr</td>
                    </tr>
                    <tr class="store-address">
                        <td class="info-label">${infoLabel(this, R.drawable.heji_shop_information, appString(R.string.mp_shop_address))}</td>
                        <td colspan="3">${escapeHtml(storeAddress)}</td>
                    </tr>
                    <tr>
                        <td class="status-line" colspan="4">
                            ${appString(R.string.auto_l10n_57df4cd6da61)}$statusLabel
                            <span class="status-divider">｜</span>
                            ${appString(R.string.auto_l10n_0f2528794c25)}$paymentLabel
                            <span class="status-divider">｜</span>
                            ${appString(R.string.auto_l10n_039d19733ee2)}$paidLabel
                        </td>
                    </tr>
                </table>
                
                <table class="product-table">
                    <thead>
                        <tr>
                            <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                            <th class="product-image-cell" width="14%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                            <th width="30%">${appString(R.string.pe_product_name)}</th>
                            <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                            <th width="15%">${appString(R.string.pe_price)}</th>
                            <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                        </tr>
                    </thead>
                    <tbody>
                        $itemsHtml
                        <tr>
                            <td colspan="5" style="text-align: right;">$displayTotalLabel：</td>
                            <td style="font-weight:bold;">¥${String.format("%.2f", originalSubTotal)}</td>
                        </tr>
                    </tbody>
                </table>
                
                $restockHtml
                $returnHtml

                $summaryHtml

                <table class="signature-table">
                    <tr>
                        <td>
                            <div class="signature-card">
                                <div class="signature-title">${appString(R.string.auto_l10n_763598f6dd3e)}</div>
                                <div class="signature-space merchant-signature-space"></div>
                            </div>
                        </td>
                        <td>
                            <div class="signature-card">
                                <div class="signature-title">${appString(R.string.auto_l10n_92f20507998a)}</div>
                                <div class="signature-space">$customerSignatureImgHtml</div>
                            </div>
                        </td>
                    </tr>
                </table>
                <div class="signature-date-row">${appString(R.string.auto_l10n_254f84d52174)}$orderDateStr</div>
                
                <div class="footer">
                    <p class="print-remarks" style="border-top: 1px dashed #ccc; padding-top: 10px; margin-top: 20px;">${appString(R.string.auto_l10n_9852b0662963)}<span style="font-weight: bold;">${if (order.remarks.isNotEmpty()) escapeHtml(order.remarks) else appString(R.string.customer_no_debt)}</span></p>
                </div>
                <div class="page-order-marker">订单号：${escapeHtml(order.orderNumber)}</div>
                <script>
                    (function () {
                        function markMultipage() {
                            var contentHeight = Math.max(document.body.scrollHeight, document.documentElement.scrollHeight);
                            document.body.classList.toggle('is-multipage', contentHeight > ${"%.1f".format(Locale.US, printBodyHeightPx)});
                        }
                        window.addEventListener('load', function () { setTimeout(markMultipage, 120); });
                        setTimeout(markMultipage, 360);
                    })();
                </script>
            </body>
            </html>
        """.trimIndent()
    }
}
