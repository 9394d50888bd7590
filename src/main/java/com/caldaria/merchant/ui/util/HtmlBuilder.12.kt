package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date

object HtmlBuilder {

    /**
     * 构建客户订单详情 HTML 片段（可选部分）
     */
    private fun buildCustomerOrderDetailHtml(
        orders: List<Order>,
        customerTotalCount: Int,
        dateFormat: SimpleDateFormat,
        showOrderDetail: Boolean,
        showDeliveryDetail: Boolean
    ): String {
        val detailBuilder = StringBuilder()
        
        // Returns an empty string, not a bare wrapper, when details are switched off or there are
        // no orders, so callers can append the result unconditionally.
        if (!showOrderDetail || orders.isEmpty()) return ""

        orders.forEachIndexed { idx, order ->
            val statusText = when {
                order.outstandingAmount() <= 0 -> "已付"
                order.effectivePaidAmount() > 0 -> "部分付"
                else -> "未付"
            }
            
            // Covers only the original items; restock amounts are summed separately and never
            // enter this figure.
            val subtotal = order.items.sumOf { it.subTotal }
            
            // The position is 1-based. The total comes from the caller rather than orders.size.
            detailBuilder.append(appString(R.string.auto_l10n_51b355cac75e, idx + 1, customerTotalCount, order.orderNumber))
            detailBuilder.append("""<div class="order-card">""")
            
            // 订单头部：状态标签 + 下单时间
            detailBuilder.append("""<div class="order-header">""")
            // Uses the same outstanding <= 0 test as statusText, so a partially paid order still
            // gets the "unpaid" class.
            detailBuilder.append("""<span class="order-status-tag ${if (order.outstandingAmount() <= 0) "paid" else "unpaid"}">${order.status.displayName} | $statusText</span>""")
            detailBuilder.append(appString(R.string.auto_l10n_a45deb0e6a9f, dateFormat.format(Date(order.createdAt))))

            // 原始订单商品表格
            if (order.items.isNotEmpty()) {
                detailBuilder.append(appString(R.string.auto_l10n_52c6f6bd0a82))
                detailBuilder.append(appString(R.string.auto_l10n_90223f956d1e))
                order.items.forEach { item ->
                    detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName())}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td><td>¥${String.format("%.2f", item.price)}</td><td>¥${String.format("%.2f", item.subTotal)}</td></tr>""")
                }
                detailBuilder.append(appString(R.string.auto_l10n_73c38dc544a3, String.format("%.2f", subtotal)))
            }
            
            if (order.remarks.isNotBlank()) {
                detailBuilder.append(appString(R.string.auto_l10n_bad3e8623ddb, escapeHtml(order.remarks)))
            }
            
            // 加购记录
            if (order.restockRecords.isNotEmpty()) {
                val allRestockItems = order.restockRecords.flatMap { it.items }
                // Derived from price × quantity rather than a stored subtotal, e.g. 2.50 × 4.0 =
                // 10.00, summed across every restock record.
                val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
                detailBuilder.append("""<div class="sub-section restock">加购记录（${order.restockRecords.size}次，合计 ¥${String.format("%.2f", restockTotal)}）</div>""")
                order.restockRecords.forEachIndexed { restockIdx, record ->
                    detailBuilder.append("""<div class="record-time">第${restockIdx + 1}次加购 · ${dateFormat.format(Date(record.createdAt))}</div>""")
                    detailBuilder.append("""<table class="inner-table"><thead><tr><th>商品</th><th width="14%">数量</th><th width="14%">单价</th><th width="14%">小计</th></tr></thead><tbody>""")
                    record.items.forEach { item ->
                        detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName(order))}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td><td>¥${String.format("%.2f", item.price)}</td><td>¥${String.format("%.2f", item.price * item.quantity)}</td></tr>""")
                    }
                    
                    val subTotal = record.items.sumOf { it.price * it.quantity }
                    detailBuilder.append(appString(R.string.auto_l10n_cdb144d520f1, String.format("%.2f", subTotal)))
                }
            }
            
            // 退货记录
            if (order.returnRecords.isNotEmpty()) {
                detailBuilder.append("""<div class="sub-section return-section">退货记录（${order.returnRecords.size}次）</div>""")
                order.returnRecords.forEachIndexed { returnIdx, record ->
                    detailBuilder.append("""<div class="record-time">第${returnIdx + 1}次退货 · ${dateFormat.format(Date(record.createdAt))}${if (record.remark.isNotBlank()) " · ${escapeHtml(record.remark)}" else ""}</div>""")
                    detailBuilder.append("""<table class="inner-table"><thead><tr><th>商品</th><th width="20%">退货数量</th></tr></thead><tbody>""")
                    record.items.forEach { item ->
                        detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName(order))}</td><td>${String.format("%.1f", item.quantity)} ${item.unit}</td></tr>""")
                    }
                    detailBuilder.append("""</tbody></table>""")
                    
                    // 退货凭证照片
                    if (record.proofs.isNotEmpty()) {
                        detailBuilder.append("""<div class="proof-section">退货凭证（${record.proofs.size}张）：</div>""")
                        detailBuilder.append("""<div class="proof-grid">""")
                        record.proofs.forEach { proof ->
                            val proofTime = dateFormat.format(Date(proof.uploadTime))
                            // The returned string is placed directly into src, so it has to be a
                            // complete URI that the renderer can load without further processing.
                            val base64 = loadImageAsBase64(proof.photoUrl)
                            detailBuilder.append("""<div class="proof-item"><img src="$base64" class="proof-img" /><div class="proof-time">$proofTime</div>${if (proof.note.isNotBlank()) "<div class=\"proof-note\">${escapeHtml(proof.note)}</div>" else ""}</div>""")
                        }
                        detailBuilder.append("""</div>""")
                    }
                }
            }
            
            // 配送记录
            if (order.deliveryBatches.isNotEmpty()) {
                // Counts only DELIVERED batches.
                val deliveredCount = order.deliveryBatches.count { it.deliveryStatus == DeliveryStatus.DELIVERED }
                // Every status other than DELIVERED is counted here, not just IN_PROGRESS.
                val inProgressCount = order.deliveryBatches.size - deliveredCount
                detailBuilder.append("""<div class="sub-section delivery">配送记录（${order.deliveryBatches.size}批，已送达 ${deliveredCount} 批${if (inProgressCount > 0) "，未送达 ${inProgressCount} 批" else ""}）</div>""")
                
                order.deliveryBatches.forEach { batch ->
                    val status = when (batch.deliveryStatus) {
                        DeliveryStatus.DELIVERED -> "已送达"
                        DeliveryStatus.IN_PROGRESS -> "配送中"
                        else -> batch.deliveryStatus.name
                    }
                    // deliveryPerson is nullable; both null and blank give an empty suffix so no
                    // dangling label is printed.
                    val person = if (batch.deliveryPerson.isNullOrBlank()) "" else " · 配送员：${escapeHtml(batch.deliveryPerson)}"
                    
                    detailBuilder.append("""<div class="batch-header">第${batch.batchNumber}批 [$status]$person</div>""")
                    
                    if (batch.deliveryTime != null) {
                        // deliveryTime and actualDeliveryTime are converted with Date.from, while
                        // createdAt and uploadTime are passed to Date(long) as epoch milliseconds.
                        detailBuilder.append("""<div class="batch-detail">计划配送：${dateFormat.format(Date.from(batch.deliveryTime))}</div>""")
                    }
                    if (batch.actualDeliveryTime != null) {
                        detailBuilder.append("""<div class="batch-detail" style="color:#2E7D32;">实际送达：${dateFormat.format(Date.from(batch.actualDeliveryTime))}</div>""")
                    }
                    
                    // 配送商品（先显示商品，再显示备注）
                    if (batch.items.isNotEmpty()) {
                        detailBuilder.append("""<table class="inner-table"><thead><tr><th>配送商品</th><th width="20%">数量</th></tr></thead><tbody>""")
                        batch.items.forEach { item ->
                            detailBuilder.append("""<tr><td>${escapeHtml(item.printDisplayName())}</td><td>${item.quantity} ${item.unit}</td></tr>""")
                        }
                        detailBuilder.append("""</tbody></table>""")
                    }
                    
                    // 批次备注（放在商品下方）
                    if (batch.remarks.isNotBlank()) {
                        detailBuilder.append("""<div class="note-line">批次备注：${escapeHtml(batch.remarks)}</div>""")
                    }
                    
                    // 配送备注（放在商品下方）
                    if (batch.deliveryRemarks.isNotBlank()) {
                        detailBuilder.append("""<div class="note-line">配送备注：${escapeHtml(batch.deliveryRemarks)}</div>""")
                    }
                    
                    // 配送凭证照片
                    if (batch.deliveryProofs.isNotEmpty()) {
                        detailBuilder.append("""<div class="proof-section">配送凭证（${batch.deliveryProofs.size}张）：</div>""")
                        detailBuilder.append("""<div class="proof-grid">""")
                        batch.deliveryProofs.forEach { proof ->
                            val proofTime = dateFormat.format(Date(proof.uploadTime))
                            val base64 = loadImageAsBase64(proof.photoUrl)
                            detailBuilder.append("""<div class="proof-item"><img src="$base64" class="proof-img" /><div class="proof-time">$proofTime</div>${if (!proof.note.isNullOrBlank()) "<div class=\"proof-note\">${escapeHtml(proof.note)}</div>" else ""}</div>""")
                        }
                        detailBuilder.append("""</div>""")
                    }
                }
            } else {
                // 没有配送记录时提示未配送
                detailBuilder.append("""<div class="sub-section" style="color:#F57C00;background:#fff8e1;">未配送</div>""")
            }
            
            // 计算加购总金额
            val allRestockItems = order.restockRecords.flatMap { it.items }
            val restockTotal = allRestockItems.sumOf { it.price * it.quantity }
            // 订单总额，有加购时附带显示加购金额
            detailBuilder.append("""<div class="order-total"><span>订单总额：¥${String.format("%.2f", order.totalAmount)}</span>""")
            if (restockTotal > 0) {
                detailBuilder.append("""<span style="color:#2E7D32;">（含加购 ¥${String.format("%.2f", restockTotal)}）</span>""")
            }
            detailBuilder.append("""<span style="float:right;">$statusText</span></div>""")
            
            // Closes the order-card div opened at the start of this iteration.
            detailBuilder.append("</div>")
        }
        
        return detailBuilder.toString()
    }

    /**
     * Null and empty input both return "". Both quote characters are escaped, so the result fits
     * inside quoted attribute values as well as element text.
     */
    private fun escapeHtml(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        // Sized to the input length. It grows as needed when characters expand into entities, e.g.
        // "&" becomes five characters.
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&#39;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
