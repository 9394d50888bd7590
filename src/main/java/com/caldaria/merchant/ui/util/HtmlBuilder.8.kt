package com.caldaria.merchant.ui.util

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * HTML构建器 - 生成各种格式的HTML内容
 */
object HtmlBuilder {

    fun buildDeliverySimpleHtml(
        deliveryBatch: DeliveryBatch,
        deliveryItems: List<DeliveryItem>,
        paperFormat: PrintPaperFormat,
        storeInfo: PrintStoreInfo?
    ): String {
        // Any template kind other than STANDARD is handed over whole to the compact builder.
        // Everything below applies only to the standard five-column layout.
        if (paperFormat.templateKind != PrintTemplateKind.STANDARD) {
            return buildDeliveryCompactHtml(deliveryBatch, deliveryItems, paperFormat, storeInfo)
        }
                // 格式化日期
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // This is the date the note is generated, taken from the device clock in the default
        // locale. It is not a date stored on the batch or the order.
        val dateStr = dateFormat.format(Date())
        
        // 获取订单信息
        val order = OrderRepository.getOrderById(deliveryBatch.orderId)
        
        // 构建商品项目HTML
        var totalWeight = 0.0
        // totalWeight is summed as a side effect while the item cells are built, so this block
        // must run before the final template reads totalWeight. Moving the weight line into the
        // template would print the weight before any items are added.
        val itemsHtml = buildString {
            // 每行展示5个商品
            val chunkedItems = deliveryItems.chunked(5)
            
            // Items fill rows of five, in list order, and only the last row can be short. An empty
            // item list leaves the product table body empty.
            chunkedItems.forEach { rowItems ->
                append("<tr style=\"height: 200px;\">")
                rowItems.forEach { item ->
                    val product = ProductRepository.getProduct(item.productId)
                    val productWeight = product?.weight ?: 0.0
                    // An item whose product is not found adds 0 weight. For example, a weight of
                    // 25.0 and a quantity of 4 add 100.0, which the footer prints with one decimal
                    // as "100.0 KG".
                    totalWeight += productWeight * item.quantity
                    
                    // 获取商品规格和单位
                    val specification = product?.specification ?: ""
                    // The unit comes from the product first, then from the delivery item, and is
                    // empty if neither has one.
                    val unit = product?.unit ?: item.unit ?: ""
                    
                    // 构建规格文本
                    val specText = if (specification.isNotEmpty()) "$specification" else ""
                    
                    // A missing product or a missing name counts as not 薄膜, so no roll count is
                    // shown.
                    val isFuMo = product?.name?.contains("薄膜", ignoreCase = true) ?: false
                    
                    // The roll count appears only for items whose product name contains 薄膜 and
                    // whose unit is 公斤, at 14 kg per roll. "%.0f" rounds half-up, so 30 kg gives
                    // 2.14 and prints "2 卷", and 21 kg gives 1.5 and prints "2 卷".
                    val quantityText = if (isFuMo && unit.equals("公斤", ignoreCase = true)) {
                        val rolls = String.format("%.0f", item.quantity / 14.0)
                        "数量: ${item.quantity} $unit（ ${rolls} 卷）"
                    } else {
                        "数量: ${item.quantity} $unit"
                    }
                    
                    // The fertilizer test uses the item's own productName, not the repository
                    // product's name. A match on any of the three strings selects the cropped
                    // layout. The image is drawn at 200% width from the left edge inside an
                    // overflow-hidden box, so only the left half of the image shows.
                    if (item.productName.contains(appString(R.string.category_fertilizer), ignoreCase = true) || item.productName.contains(appString(R.string.auto_l10n_1af315b5f54a), ignoreCase = true) || item.productName.contains("肥料", ignoreCase = true)) {
                        // 化肥商品：图片铺满单元格，裁切多余部分
                        append("""
                            <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                                <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                    <div style="width:100%; height:180px; overflow:hidden; position:relative; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="width:200%; height:auto; max-width:none; max-height:none; position:absolute; top:50%; left:0; transform:translateY(-50%); object-fit:cover;"
                                             alt="${product?.name ?: "化肥商品"}">
                                    </div>
                                    <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                        <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${product?.name ?: appString(R.string.auto_l10n_80b580b09537)}${if (specText.isNotEmpty()) "($specText)" else ""}</div>
                                    </div>
                                    <div style="font-size:11px; color:#e53935; font-weight:bold;">$quantityText</div>
                                </div>
                            </td>
                        """.trimIndent())
                    } else {
                        // 普通商品：自适应大小
                        append("""
                            <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                                <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                    <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="max-width:100%; max-height:100%; object-fit:contain;"
                                             alt="${product?.name ?: "未知商品"}">
                                    </div>
                                    <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                        <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${product?.name ?: appString(R.string.auto_l10n_80b580b09537)}${if (specText.isNotEmpty()) "($specText)" else ""}</div>
                                    </div>
                                    <div style="font-size:11px; color:#e53935; font-weight:bold;">$quantityText</div>
                                </div>
                            </td>
                        """.trimIndent())
                    }
                }
                
                // 如果一行不足5个商品，添加空单元格
                val remainingCells = 5 - rowItems.size
                // Pads a short last row to five cells so the 20% column widths stay aligned with
                // the full rows above. For example, 7 items give a second row of 2 items plus 3
                // empty cells.
                repeat(remainingCells) {
                    append("<td style=\"width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;\"></td>")
                }
                
                append("</tr>")
            }
        }
        
                // With no order, or with no restock records, the whole restock section including
                // its heading and total is left out.
                val restockRecords = order?.restockRecords ?: emptyList()
        val restockHtml = buildString {
            if (restockRecords.isNotEmpty()) {
                append(appString(R.string.auto_l10n_d3587aa6cc80))
                var totalRestockAmount = 0.0
                // Records print oldest first by createdAt. sortedBy returns a new list, so the
                // order's own list keeps its order.
                restockRecords.sortedBy { it.createdAt }.forEach { record ->
                    val recordDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt))
                    val recordRows = record.items.joinToString("\n") { item ->
                        val product = ProductRepository.getProduct(item.productId)
                        /**
                         * Shows the raw productId when the product is no longer in the repository.
                         */
                        val productName = product?.name ?: item.productId
                        val amount = item.quantity * item.price
                        """<tr><td>$productName</td><td>${item.quantity}</td><td>${"%.2f".format(item.price)}</td><td>${"%.2f".format(amount)}</td></tr>"""
                    }
                    // The per-record subtotal is summed as quantity × price, the same way as each
                    // row's amount, so it matches the rows shown above.
                    val recordTotalAmount = record.items.sumOf { it.quantity * it.price }
                    // Running total across all restock records, printed once after the last table.
                    totalRestockAmount += recordTotalAmount
                    val titleReStock = appString(R.string.auto_l10n_076bdfbc0e8a); val hPriName = appString(R.string.auto_l10n_004922066efd); val hQty = appString(R.string.auto_l10n_b9ae89319036); val hPrice = appString(R.string.pe_price); val hAmt = appString(R.string.auto_l10n_f0f1ebb64309); val subTotRestock = appString(R.string.auto_l10n_ed0dec21a9cc)
                    append("""
                        <div style="font-size:13px; margin:6px 0;">$titleReStock$recordDate</div>
                        <table class="delivery-table" style="margin-top:4px;">
                            <thead>
                                <tr>
                                    <th>$hPriName</th>
                                    <th>$hQty</th>
                                    <th>$hPrice</th>
                                    <th>$hAmt</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordRows
                                <tr>
                                    <td colspan="3" style="text-align:right;font-weight:bold;">$subTotRestock</td>
                                    <td style="font-weight:bold;">¥${"%.2f".format(recordTotalAmount)}</td>
                                </tr>
                            </tbody>
                        </table>
                    """.trimIndent())
                }
                // The grand total is passed as an already formatted string argument to the
                // resource text. For example, records of 120.00 and 35.50 give "155.50".
                append(appString(R.string.auto_l10n_b9f77e61c0a6, "%.2f".format(totalRestockAmount)))
            }
        }
        
        // 生成退货记录HTML
                val returnRecords = order?.returnRecords ?: emptyList()
        // Return records use the same table layout as restocks but have no subtotal row and no
        // grand total.
        val returnHtml = buildString {
            if (returnRecords.isNotEmpty()) {
                append(appString(R.string.auto_l10n_2ecde05d02ff))
                returnRecords.sortedBy { it.createdAt }.forEach { record ->
                    val recordDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt))
                    // Row amount is quantity × price. For example, 3 × 12.50 shows as 37.50.
                    val recordRows = record.items.joinToString("\n") { item ->
                        val product = ProductRepository.getProduct(item.productId)
                        val productName = product?.name ?: item.productId
                        val amount = item.quantity * item.price
                        """<tr><td>$productName</td><td>${item.quantity}</td><td>${"%.2f".format(item.price)}</td><td>${"%.2f".format(amount)}</td></tr>"""
                    }
                    val titleReTurn = appString(R.string.auto_l10n_4fff37e0d6ca); val hPriName = appString(R.string.auto_l10n_004922066efd); val hQty = appString(R.string.auto_l10n_b9ae89319036); val hPrice = appString(R.string.pe_price); val hAmt = appString(R.string.auto_l10n_f0f1ebb64309)
                    append("""
                        <div style="font-size:13px; margin:6px 0;">$titleReTurn$recordDate</div>
                        <table class="delivery-table" style="margin-top:4px;">
                            <thead>
                                <tr>
                                    <th>$hPriName</th>
                                    <th>$hQty</th>
                                    <th>$hPrice</th>
                                    <th>$hAmt</th>
                                </tr>
                            </thead>
                            <tbody>
                                $recordRows
                            </tbody>
                        </table>
                    """.trimIndent())
                }
            }
        }
        
                order?.remarks
        
        // 生成欠款信息HTML
        val unpaidAmount = (order?.totalAmount ?: 0.0) - (order?.paidAmount ?: 0.0)
        // The unpaid badge appears only when the total is more than the amount paid. A missing
        // order counts as 0 − 0, and an overpaid order shows nothing. For example, a total of 500
        // with 320 paid shows ¥180.00.
        val unpaidAmountHtml = if (unpaidAmount > 0.0) {
            val labelUnPaid = appString(R.string.auto_l10n_58446d187b64)
            """<span class="unpaid-amount">$labelUnPaid ¥${"%.2f".format(unpaidAmount)}</span>"""
        } else {
            ""
        }
        
        // 构建完整HTML
        return """
        <div class="delivery-container">
                <style>
                @page { size: ${paperFormat.cssPageSize}; margin: ${paperFormat.marginMm}mm; }
                * { box-sizing: border-box; }
                .delivery-container {
                    max-width: 100%;
                    margin: 0 auto;
                    border: 1px solid #e0e0e0;
                    padding: 15px;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                }
                .delivery-header { text-align: center; margin-bottom: 10px; border-bottom: 2px solid #2196F3; padding-bottom: 5px; }
                .delivery-info { display: flex; flex-wrap: wrap; margin-bottom: 10px; border: 1px solid #eee; padding: 5px; background-color: #f9f9f9; }
                .info-item { width: 50%; padding: 3px; }
                .info-row { display: flex; }
                .info-label { font-weight: bold; width: 70px; font-size: 14px; }
                .info-value { flex: 1; font-size: 14px; }
                .delivery-table { width: 100%; table-layout: fixed; border-collapse: collapse; margin-bottom: 10px; }
                .delivery-table th, .delivery-table td { border: 1px solid #ddd; padding: 8px; width: 25%; text-align: left; vertical-align: top; }
                .delivery-section-title { color: #2196F3; border-bottom: 1px solid #eee; padding-bottom: 5px; margin: 10px 0; font-size: 16px; }
                .product-item { display: flex; flex-direction: column; align-items: center; justify-content: center; width: 100%; margin: 0; padding: 0; height: 200px; }
                .product-image { width: 100% !important; height: 100% !important; max-width: 100% !important; margin: 0 !important; padding: 0 !important; display: block; border: none; object-fit: cover; border-radius: 0; position: static; }
                .product-name { font-weight: bold; font-size: 12px; margin-top: 5px; text-align: center; width: 100%; height: 32px; line-height: 16px; overflow: hidden; text-overflow: ellipsis; }
                .product-quantity { font-size: 14px; color: #e53935; margin-top: 5px; text-align: center; font-weight: bold; }
                .signatures { display: flex; justify-content: space-between; margin-top: 15px; font-size: 14px; }
                .total-weight { margin-top: 15px; padding: 10px; background-color: #f9f9f9; border: 1px solid #eee; font-size: 14px; font-weight: bold; text-align: right; }
                .unpaid-amount { color: #e53935; font-weight: bold; display: inline-block; margin-left: 20px; background-color: #ffebee; padding: 3px 8px; border-radius: 4px; }
                .remarks { margin: 10px 0; padding: 10px; border: 1px solid #bbdefb; background-color: #f5f9ff; font-size: 14px; border-radius: 4px; }
                </style>
            
            <div class="delivery-header">
                <h2>${appString(R.string.auto_l10n_ac281a3cccad)}</h2>
                </div>
                
            <div class="delivery-info">
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_9864161e0ffe)}</div><div class="info-value">${order?.orderNumber ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_3619ed22af6a)}</div><div class="info-value">${deliveryBatch.batchNumber}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_56300564f016)}</div><div class="info-value">${order?.customerName ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_24f6419a4fcc)}</div><div class="info-value">${order?.customerPhone ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_3d589b9b7f8a)}</div><div class="info-value">${order?.address ?: appString(R.string.auto_l10n_d9c32a4c3dda)}</div></div></div>
                <div class="info-item"><div class="info-row"><div class="info-label">${appString(R.string.auto_l10n_b2778afe0187)}</div><div class="info-value">${dateStr}</div></div></div>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.dbc_product_list)}</h3>
            <table class="delivery-table"><tbody>${itemsHtml}</tbody></table>
            
            ${restockHtml}
            ${returnHtml}
            
            <div class="total-weight">${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG ${unpaidAmountHtml}</div>
            
            <div style="display:flex; justify-content:space-between;">
                <div><p style="font-size:14px;">${appString(R.string.auto_l10n_7f86cd83cf9b)}</p><div style="border:1px solid #ddd; height:60px; width:200px;"></div></div>
                <div><p style="font-size:14px;">${appString(R.string.auto_l10n_a0460ed1674c)}</p><div style="border:1px solid #ddd; height:60px; width:200px;"></div></div>
            </div>
            
            <div style="margin-top:20px; text-align:center;"><p style="font-size:12px;">*${appString(R.string.auto_l10n_9e5cc2f0d108)}</p></div>
        </div>
        """.trimIndent()
    }
}
