/*
 * Turns an order's delivered batches, or one delivered batch, into a styled HTML delivery report
 * and prints it to a PDF. Each export entry point checks its input and builds a file name from
 * cleaned order fields. It then launches a coroutine on the main-thread scope: proof photos are
 * read on IO into base64 data URIs, the HTML is built back on the main thread, and the result goes
 * either to printUtil or to a WebView print job. Both report templates end with the same
 * remaining-items table from buildRemainingItemsForOrderHtml. The scope lives until destroy()
 * cancels it. Separate helpers open or share a finished PDF through FileProvider.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Activity is used for everything that needs one: toasts, the content resolver for photo URIs,
 * startActivity for viewer and share intents, and the print system service.
 */
class PdfExportHelper(internal val context: Activity) {
    
    /**
     * The companion holds state shared by every helper instance, so a pending WebView stays
     * referenced after the helper that started it is dropped.
     */
    companion object {
        private const val TAG = "PdfExportHelper"
        // WebViews waiting for their page to finish loading before printing. Held here, not by the
        // helper, because callers drop the helper right after starting an export.
        private val pendingPrintWebViews = mutableListOf<WebView>()
    }
    
    /**
     * Main dispatcher, so toasts and WebView work inside launch run on the UI thread. Because the
     * scope uses a plain Job, an exception escaping one export cancels the whole scope, and later
     * launch calls on it do nothing.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Both exportOrderDeliveryRecordPdf and exportBatchDeliveryRecordPdf hand their finished HTML
     * and file name to this object.
     */
    private val printUtil = PrintUtil(context)
    // 同步订单维度的配送统计
    private fun syncOrderDeliveryStats(order: Order) {
        // Writes two figures per order item into DeliveryRepository, keyed by order item id. The
        // first is ordered plus returned. The second is the delivered total, summed over DELIVERED
        // batches by productId, with each batch line truncated to Int before summing. For example,
        // delivered lines of 1.5 and 2.7 store 1 + 2 = 3. Because delivered is matched by
        // productId, two order items with the same product both receive the same total.
        try {
            // 汇总退货数量：orderItemId -> totalReturnedQty
            val returnedMap = order.restockRecords.flatMap { it.items }.groupBy { it.orderItemId }
                .mapValues { (_, list) -> list.sumOf { it.quantity } }
                
            // 计算总订单数量 = 原订单数量 + 每个商品的退货数量
            order.items.forEach { item ->
                val returnedQty = returnedMap[item.id] ?: 0.0
                // The total is truncated when stored: 10.0 ordered plus 2.5 returned gives 12.5,
                // which is saved as 12.
                val newTotalQuantity = item.quantity + returnedQty
                // 更新DeliveryRepository中的总订单数量
                DeliveryRepository.setTotalOrderQuantity(item.id, newTotalQuantity.toInt())
            }
            
            // 计算每个商品的实际总配送数量
            order.items.forEach { item ->
                val totalDeliveredQty = order.deliveryBatches
                    .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
                    .flatMap { it.items }
                    .filter { it.productId == item.productId }
                    .sumOf { it.quantity.toInt() }
                // 设置已配送数量为累计配送量
                DeliveryRepository.setDeliveredQuantity(item.id, totalDeliveredQty)
            }
        } catch (e: Exception) {
            // The failure is only logged. The caller goes on exporting, and any items already
            // written before the exception keep their new values.
            Log.e(TAG, "同步订单配送统计失败", e)
        }
    }
    
    /**
     * 导出订单配送记录PDF
     */
    fun exportOrderDeliveryRecordPdf(order: Order) {
        // 先确保持久化数据最新
        DeliveryRepository.saveData()
        // These repository writes and the stats sync run before the delivered-batch check below.
        // They happen even when the export stops with the "nothing delivered" toast.
        OrderRepository.updateOrder(order)
        // 同步订单维度的配送统计
        syncOrderDeliveryStats(order)
        // 获取并记录最新的批次备注信息
        val deliveredBatches = order.deliveryBatches
            .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .sortedBy { it.batchNumber }
        
        // 调试日志：检查备注信息
        deliveredBatches.forEach { batch ->
            val updatedBatch = DeliveryRepository.getDeliveryBatchById(batch.id)
            // 打印批次备注
            Log.d("PdfExportHelper", "批次 #${batch.batchNumber} 备注: ${updatedBatch?.remarks ?: batch.remarks ?: "无备注"}")
        }
        
        // Only DELIVERED batches count. If there are none, no coroutine is launched and no file is
        // produced.
        if (deliveredBatches.isEmpty()) {
            Toast.makeText(context, appString(R.string.auto_l10n_3aee7e77630a), Toast.LENGTH_SHORT).show()
            return
        }
        
        // 生成文件名：订单号_客户名称_送货地址_送货记录_联系电话_下单日期
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // createdAt is read as epoch milliseconds and formatted as yyyyMMdd in the device's
        // default time zone.
        val orderDate = sdf.format(java.util.Date(order.createdAt))
        // Keeps digits only, so "(555) 010-2" becomes "5550102". A phone with no digits leaves an
        // empty segment, giving two adjacent underscores in the name.
        val safePhone = order.customerPhone.replace(Regex("[^0-9]"), "")
        // The text is cut to 10 characters before replacing, so the segment never exceeds 10. For
        // example, "No.5 Road/East" becomes "No.5 Road/" and then "No.5_Road_". Whitespace and
        // each of / \ : * ? " < > | become an underscore. The order number is not cleaned this
        // way.
        val safeAddress = order.address.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_") // 只取前10个字符
        val safeCustomerName = order.customerName.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_") // 只取前10个字符
        // The layout is orderNumber_customer_address_送货记录_phone_yyyyMMdd. No extension is added
        // here.
        val fileName = "${order.orderNumber}_" + "${safeCustomerName}_" + "${safeAddress}_" + "送货记录_" + "${safePhone}_" + "${orderDate}"
        // 重新加载批次信息，确保备注为最新
        val updatedBatches = deliveredBatches.map { DeliveryRepository.getDeliveryBatchById(it.id) ?: it }
        // 使用协程异步加载图片
        coroutineScope.launch {
            // This toast runs on the main thread because the scope's dispatcher is Main. The IO
            // work starts only after it.
            Toast.makeText(context, appString(R.string.auto_l10n_90e6e4b12575), Toast.LENGTH_SHORT).show()
            
            // 加载所有配送凭证图片
            val allProofs = updatedBatches.flatMap { it.deliveryProofs }
            // The map is keyed by proof id as a string and holds only images that loaded. The HTML
            // builders look proofs up here and silently skip any missing key.
            val proofImages = mutableMapOf<String, String>()
            
            // The map is filled on IO and read only after withContext returns, so the main-thread
            // builder sees every entry. Proofs load one after another, not in parallel. Two proofs
            // with the same id keep the later image.
            withContext(Dispatchers.IO) {
                allProofs.forEach { proof ->
                    val base64 = loadImageAsBase64(proof.photoUrl)
                    if (base64.isNotEmpty()) {
                        proofImages[proof.id.toString()] = base64
                    }
                }
            }
            
            // 使用WebView渲染HTML并导出PDF
            val htmlContent = buildDeliveryRecordHtml(order, updatedBatches, proofImages)
            // This runs on Main after all images are in the map. Building the HTML, including its
            // repository lookups, happens on the UI thread.
            printUtil.printHtmlAndSavePdf(htmlContent, fileName)
        }
    }
    
    /**
     * 导出单个批次配送记录PDF
     */
    fun exportBatchDeliveryRecordPdf(batch: DeliveryBatch) {
        // Only a DELIVERED batch can be exported. The batch is used exactly as passed and is not
        // reloaded from DeliveryRepository, unlike the whole-order export.
        if (batch.deliveryStatus != DeliveryStatus.DELIVERED) {
            Toast.makeText(context, appString(R.string.auto_l10n_d7fe7ec6c647), Toast.LENGTH_SHORT).show()
            return
        }
        
        // 获取订单信息
        val order = OrderRepository.getOrderById(batch.orderId)
        // The order is looked up by the batch's orderId. If it is missing, the export stops before
        // any repository write.
        if (order == null) {
            Toast.makeText(context, appString(R.string.auto_l10n_b9ad5de428fa), Toast.LENGTH_SHORT).show()
            return
        }
        
        // 先确保持久化数据最新
        DeliveryRepository.saveData()
        // Unlike the whole-order export, this path does not call syncOrderDeliveryStats.
        OrderRepository.updateOrder(order)
        
        // 获取并记录批次备注信息
        Log.d("PdfExportHelper", "导出单个批次PDF - 批次 #${batch.batchNumber} 备注: ${batch.remarks ?: "无备注"}")
        
        // 生成文件名：订单号_客户名称_送货地址_批次号_联系电话_送货日期
        val batchSdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // The date segment of the file name comes from the actual delivery time. If that time is
        // null, today's date is used instead, so the name can change from day to day for the same
        // batch.
        val deliveryDate = if (batch.actualDeliveryTime != null) {
            batchSdf.format(java.util.Date(batch.actualDeliveryTime!!.toEpochMilli()))
        } else {
            batchSdf.format(java.util.Date())
        }
        val safePhone = order.customerPhone.replace(Regex("[^0-9]"), "")
        val safeAddress = order.address.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_") // 只取前10个字符
        val safeCustomerName = order.customerName.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_") // 只取前10个字符
        // The layout is orderNumber_customer_address_批次N_phone_yyyyMMdd, where N is the batch
        // number.
        val fileName = "${order.orderNumber}_" + "${safeCustomerName}_" + "${safeAddress}_" + "批次${batch.batchNumber}_" + "${safePhone}_" + deliveryDate
        
        // 使用协程异步加载图片
        coroutineScope.launch {
            // This uses the same toast resource as the whole-order export.
            Toast.makeText(context, appString(R.string.auto_l10n_90e6e4b12575), Toast.LENGTH_SHORT).show()
            
            // 加载批次的配送凭证图片
            val proofImages = mutableMapOf<String, String>()
            
            // Only this batch's proofs are loaded, each keyed by proof id, and failures are left
            // out of the map.
            withContext(Dispatchers.IO) {
                batch.deliveryProofs.forEach { proof ->
                    val base64 = loadImageAsBase64(proof.photoUrl)
                    if (base64.isNotEmpty()) {
                        proofImages[proof.id.toString()] = base64
                    }
                }
            }
            
            // 使用WebView渲染HTML并导出PDF
            val htmlContent = buildBatchDeliveryRecordHtml(order, batch, proofImages)
            // The batch report shares printUtil and the remaining-items section with the order
            // report.
            printUtil.printHtmlAndSavePdf(htmlContent, fileName)
        }
    }
    
    /**
     * 将图片URL转换为Base64编码
     */
    internal suspend fun loadImageAsBase64(imageUrl: String): String {
        // Always returns a data URI string or "". The empty string is the signal callers use to
        // skip a photo. Any exception is logged and turned into "".
        return withContext(Dispatchers.IO) {
            try {
                val uri = Uri.parse(imageUrl)
                val bytes = if (uri.scheme.isNullOrEmpty()) {
                    File(imageUrl).readBytes()
                } else {
                    // openInputStream may return null. That null leaves bytes null, and the method
                    // returns "".
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                }
                // The whole image is kept in memory, and base64 makes it about a third larger. The
                // MIME label is always image/jpeg, whatever format the bytes are in.
                if (bytes != null) {
                    "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                } else {
                    ""
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载图片失败", e)
                ""
            }
        }
    }
    
    /**
     * 构建完整的订单配送记录HTML内容（用于文件导出）
     */
    private fun buildDeliveryRecordHtml(order: Order, deliveredBatches: List<DeliveryBatch>, imageUrls: Map<String, String>): String {
        // A single formatter serves the delivery times, the proof upload times, the header date
        // and the footer's generation time.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        
        val batchesHtml = StringBuilder()
        
        // The batches are rendered in the order given. The index is used only to decide where to
        // place the separator lines.
        deliveredBatches.forEachIndexed { index, batch ->
            val deliveryTime = batch.actualDeliveryTime?.let {
                sdf.format(java.util.Date(it.toEpochMilli()))
            } ?: "未记录"
            
            batchesHtml.append("<div class=\"batch-section\">")
            
            batchesHtml.append("<h3>批次 #${batch.batchNumber}</h3>")
            
            batchesHtml.append("<div class=\"info-box\">")
            batchesHtml.append("<p><strong>配送人员：</strong> ${batch.deliveryPerson ?: "未记录"}</p>")
            batchesHtml.append("<p><strong>送达时间：</strong> <span class=\"delivery-time\">${deliveryTime}</span></p>")
            
            // 添加批次备注显示
            batchesHtml.append("<p><strong>批次备注：</strong> ")
            // Remarks that are null or blank show a gray "无". Any other text is written in bold
            // red.
            if (!batch.remarks.isNullOrBlank()) {
                // 打印调试信息
                Log.d("PdfExportHelper", "批次 #${batch.batchNumber} 添加备注: '${batch.remarks}' 到HTML")
                // 使用红色加粗突出显示备注内容
                batchesHtml.append("<span style=\"color: red; font-weight: bold;\">${batch.remarks}</span>")
            } else {
                Log.d("PdfExportHelper", "批次 #${batch.batchNumber} 备注为空，显示'无'")
                batchesHtml.append("<span style=\"color: gray;\">无</span>")
            }
            batchesHtml.append("</p>")
            batchesHtml.append("</div>")

            // 简约清新汇总卡片（含送达时间）
            val productCount = batch.items.size
            // Quantities are summed as Double across all lines, whatever their units. For example,
            // 1.5 + 2.25 gives 3.75, shown below as "3.75". The "%.2f" format follows the default
            // locale, so some locales use a comma as the decimal separator.
            val totalQuantity = batch.items.sumOf { it.quantity }
            batchesHtml.append("<div style=\"background:#f1f8e9;padding:12px;border-radius:8px;margin:10px 0;border-left:4px solid #66bb6a;\">")
            batchesHtml.append("<div style=\"display:flex;justify-content:space-between;align-items:center;\">")
            batchesHtml.append("<span style=\"font-weight:bold;color:#2e7d32;\">本批次商品汇总</span>")
            batchesHtml.append("<span style=\"color:#388e3c;font-size:13px;\">送达时间：${deliveryTime}</span>")
            batchesHtml.append("</div>")
            batchesHtml.append("<div style=\"margin-top:6px;font-size:14px;color:#388e3c;\">")
            val total = "%.2f".format(totalQuantity)
            batchesHtml.append("商品种类：${productCount}种 | 配送总量：${total}")
            batchesHtml.append("</div>")
            batchesHtml.append("</div>")
            
            batchesHtml.append("<h4>商品明细</h4>")
            batchesHtml.append("<table class=\"items-table\">")
            // The header row comes from a string resource and is appended as-is. The loop below
            // writes four cells per item: a 1-based index, the name, the quantity and the unit.
            batchesHtml.append(appString(R.string.auto_l10n_634d201ff4df))
            
            // 添加序号列
            batch.items.forEachIndexed { itemIndex, item ->
                batchesHtml.append("<tr>")
                // Numbering restarts at 1 for every batch.
                batchesHtml.append("<td style='text-align:center;'>${itemIndex + 1}</td>")
                batchesHtml.append("<td>${item.printDisplayName()}</td>")
                batchesHtml.append("<td style='text-align:center;'>${"%.2f".format(item.quantity)}</td>")
                batchesHtml.append("<td style='text-align:center;'>${item.unit}</td>")
                batchesHtml.append("</tr>")
            }
            batchesHtml.append("</table>")
            
            // 配送凭证图片
            if (batch.deliveryProofs.isNotEmpty()) {
                // This section is written only when the batch has proofs. The heading counts every
                // proof, including any whose image failed to load and is skipped below.
                batchesHtml.append("<div class=\"proof-section\">")
                batchesHtml.append("<h4>配送凭证 (${batch.deliveryProofs.size}张)</h4>")
                batchesHtml.append("<div class=\"image-flat-grid\">")
                
                // Proof tiles are inline-block at 31.5% width. This gives three per row, with the
                // upload time overlaid at the bottom-right corner.
                batch.deliveryProofs.forEach { proof ->
                    val key = proof.id.toString()
                    // Keys must match the proof.id.toString() keys the export methods used when
                    // filling the map.
                    val imageUrl = imageUrls[key]
                    if (imageUrl != null) {
                        batchesHtml.append("<div class=\"image-item\">")
                        batchesHtml.append("<img src=\"${imageUrl}\" class=\"proof-image-flat\" alt=\"配送凭证图片\">")
                        batchesHtml.append("<div class=\"image-time\">")
                        // uploadTime is formatted as epoch milliseconds with the shared yyyy-MM-dd
                        // HH:mm formatter.
                        batchesHtml.append(sdf.format(java.util.Date(proof.uploadTime)))
                        batchesHtml.append("</div>")
                        batchesHtml.append("</div>")
                    }
                }
                
                batchesHtml.append("</div>") // close image-flat-grid
                batchesHtml.append("</div>") // close proof-section
            }
            
            // 关闭batch-section
            batchesHtml.append("</div>")
            
            // 添加分隔线，除了最后一个批次
            if (index < deliveredBatches.size - 1) {
                // A dashed rule goes between batches but not after the last one.
                batchesHtml.append("<hr>")
            }
        }
        
        // The accumulated batch markup is inserted into the template below the order info table.
        val deliveryRecordsHtml = batchesHtml.toString()
        
        // 计算并显示剩余未配送商品（基于“原订单数量 + 累计退货数量”扣减“累计配送数量”）
        val remainingItemsHtml = buildRemainingItemsForOrderHtml(order)

        // 完整HTML模板
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>送货记录</title>
                <style>
                    @page { size: A4; margin: 1.2cm; }
                    body { font-family: 'Microsoft YaHei', Arial, sans-serif; margin: 0; padding: 10px; font-size: 14px; }
                    .header { text-align: center; margin-bottom: 15px; }
                    h1 { margin: 8px 0; font-size: 24px; font-weight:bold; letter-spacing:1px; }
                    h2 { margin: 12px 0; font-size: 18px; color:#1565c0; }
                    h3 { margin: 10px 0; font-size: 16px; background-color: #e3f2fd; padding: 8px 10px; border-left:4px solid #90caf9; border-radius:6px; }
                    h4 { margin: 8px 0 5px 0; font-size: 15px; }
                    .info-table { width: 100%; border-collapse: separate; border-spacing: 0 4px; margin-bottom: 15px; }
                    .info-table td { padding: 8px; font-size: 14px; background:#f9fbfd; }
                    .info-label { font-weight: bold; width: 80px; color:#1976d2; }
                    .items-table { width: 100%; border-collapse: collapse; margin: 10px 0; }
                    .items-table th { background-color: #e3f2fd; text-align: left; padding: 10px; border: 1px solid #b3e5fc; font-size: 14px; }
                    .items-table td { padding: 10px; border: 1px solid #e0e0e0; font-size: 14px; }
                    .batch-section { margin-bottom: 20px; page-break-inside: avoid; break-inside: avoid; }
                    .info-box { background-color: #f9f9f9; padding: 10px; border-radius: 5px; margin: 8px 0; }
                    .proof-section { margin-top: 15px; page-break-inside: avoid; break-inside: avoid; }
                    
                    /* 无边框平铺图片布局（打印优化：避免flex导致页数异常） */
                    .image-flat-grid { 
                        font-size: 0; /* 去除inline-block间隙 */
                    }
                    .image-item {
                        display: inline-block;
                        vertical-align: top;
                        position: relative;
                        width: 31.5%;
                        margin: 0 1% 12px 0;
                        page-break-inside: avoid;
                        break-inside: avoid;
                    }
                    .proof-image-flat {
                        width: 100%;
                        height: auto;
                        max-height: 180px;
                        object-fit: contain;
                        display: block;
                        page-break-inside: avoid;
                        break-inside: avoid;
                    }
                    .image-time {
                        position: absolute;
                        bottom: 0;
                        right: 0;
                        background-color: rgba(0,0,0,0.5);
                        color: white;
                        padding: 3px 6px;
                        font-size: 10px;
                    }
                    
                    .delivery-time { color: #0066cc; font-weight: bold; }
                    hr { border: 0; border-top: 1px dashed #ccc; margin: 15px 0; }
                    .footer { margin-top: 15px; text-align: center; font-size: 12px; color: #666; }
                    img { page-break-inside: avoid; break-inside: avoid; }
                    table, tr, td, th { page-break-inside: avoid; break-inside: avoid; }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>送货记录</h1>
                </div>
                
                <table class="info-table">
                    <tr>
                        <td class="info-label">订单号：</td>
                        <td style="border:1px solid #e0e0e0; border-left:none;">${order.orderNumber}</td>
                        <td class="info-label">日期：</td>
                        <td style="border:1px solid #e0e0e0; border-left:none;">${sdf.format(java.util.Date(order.createdAt))}</td>
                    </tr>
                    <tr>
                        <td class="info-label">客户：</td>
                        <td style="border:1px solid #e0e0e0; border-left:none;">${order.customerName}</td>
                        <td class="info-label">联系电话：</td>
                        <td style="border:1px solid #e0e0e0; border-left:none;">${order.customerPhone}</td>
                    </tr>
                    <tr>
                        <td class="info-label">地址：</td>
                        <td colspan="3" style="border:1px solid #e0e0e0; border-left:none;">${order.address}</td>
                    </tr>
                </table>
                
                <div style="margin:12px 0 6px 0; padding:10px; background:#f5fbff; border:1px solid #b3e5fc; border-radius:10px;">
                    <h2 style="margin:0;">已完成配送批次 (${deliveredBatches.size}个)</h2>
                </div>
                ${deliveryRecordsHtml}
                <div style="height:1px;border-top:1.5px dashed #bdbdbd;margin:16px 0;"></div>
                <div style="margin:12px 0 6px 0; padding:10px; background:#f3f8ff; border:1px solid #bbdefb; border-radius:10px;">
                    <h2 style="margin:0;">剩余未配送商品清单</h2>
                </div>
                ${remainingItemsHtml}
                
                <div class="footer">
                    <p>此文件由农资商户平台自动生成于 ${sdf.format(java.util.Date())}</p>
                </div>
            </body>
            </html>
        """
    }

    /**
     * Remaining per order item is (ordered + returned) - delivered, floored at 0. Delivered is
     * summed per productId across DELIVERED batches, but returns are summed per orderItemId. So
     * two order items with the same product each subtract the full delivered total. Quantities
     * are summed as Double.
     */
    private fun buildRemainingItemsForOrderHtml(order: Order): String {
        // 累计配送数量（按商品）
        val deliveredByProductId = mutableMapOf<String, Double>()
        // This reads the order object's own batch list, not the reloaded batches the export passed
        // in. Any batch that is not DELIVERED does not reduce the remaining amount.
        order.deliveryBatches.filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .flatMap { it.items }
            .forEach { item ->
                val pid = item.productId
                // Fractional quantities are kept, so two deliveries of 0.5 add 1.
                deliveredByProductId[pid] = (deliveredByProductId[pid] ?: 0.0) + item.quantity
            }
        // 退货累计数量
        val returnsByOrderItemId = order.restockRecords.flatMap { it.items }.groupBy { it.orderItemId }
            .mapValues { it.value.sumOf { ri -> ri.quantity } }
        
        // 计算剩余数量（考虑原订单数量和退货数量）
        val remaining = mutableListOf<HtmlBuilder.ItemWithQuantity>()
        // This is a weight sum over listed items only. An item whose product is not found adds 0.
        var totalWeight = 0.0
        // Order items are processed in their stored order, which is also the row order of the
        // output table.
        order.items.forEach { oi ->
            val product = ProductRepository.getProductById(oi.productId)
            
            // 计算实际订单总数量 = 原订单数量 + 退货累计数量
            val returnedQty = returnsByOrderItemId[oi.id] ?: 0.0
            // Returns are matched by order item id. An item with no restock lines adds 0.
            val newTotalQty = oi.quantity + returnedQty
            
            // 剩余数量 = 实际订单总数量 - 总配送数量
            val deliveredQuantity = deliveredByProductId[oi.productId] ?: 0.0
            // For example, 10 ordered plus 2 returned minus 4 delivered leaves 8. If 15 were
            // delivered, the result would be -3, which the floor turns into 0.
            val remainingQty = (newTotalQty - deliveredQuantity).coerceAtLeast(0.0)
            // Items with nothing left are dropped entirely. They add no row and no weight.
            if (remainingQty > 0) {
                // For example, a product weight of 25.0 with 3 left adds 75.0. That total prints
                // below as "75.0" KG.
                totalWeight += (product?.weight ?: 0.0) * remainingQty
                remaining.add(
                    HtmlBuilder.ItemWithQuantity(oi.productId, oi.printDisplayName(), remainingQty, oi.unit)
                )
            }
        }
        // When nothing is left, this single message replaces both the table and the total weight
        // line.
        if (remaining.isEmpty()) {
            return "<div style='padding:16px;color:#666;'>所有商品已配送完成</div>"
        }
        // A new HtmlBuilder is created on each call, only to format the quantities in the rows.
        val htmlBuilder = HtmlBuilder(context)
        val rowsHtml = buildString {
            remaining.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)
                val spec = product?.specification ?: ""
                val qtyText = htmlBuilder.formatStandardQuantity(item.quantity)
                // This applies only when the name contains "薄膜" and the unit is "公斤", both
                // compared case-insensitively. The roll figure is the quantity divided by 14,
                // rounded half-up by "%.0f". For example, 35 gives 2.5, shown as "3", and 20 gives
                // 1.43, shown as "1".
                val displayQty = if (item.productName.contains("薄膜", ignoreCase = true) && item.unit.equals("公斤", ignoreCase = true)) {
                    val rolls = item.quantity / 14.0
                    val rollsText = "%.0f".format(rolls)
                    "$qtyText ${item.unit}（${rollsText} 卷）"
                } else {
                    "$qtyText ${item.unit}"
                }
                // Each row has two cells, the name with an optional spec and the quantity text.
                // This matches the two header columns in the template below.
                append("""
                    <tr>
                        <td style='text-align:left;font-size:13px;font-weight:bold;'>${item.productName}${if (spec.isNotEmpty()) "($spec)" else ""}</td>
                        <td style='font-size:12px;color:#e53935;'>$displayQty</td>
                    </tr>
                """.trimIndent())
            }
        }
        // The total weight is rounded to one decimal place in the default locale and labeled KG.
        val totalWeightText = "%.1f".format(totalWeight)
        // trimIndent removes the shared leading indentation, so this fragment can be inserted into
        // either report template.
        return """
        <div style='padding:15px;border:1px solid #90caf9;background-color:white;font-family:Microsoft YaHei,Arial,sans-serif;box-shadow:0 2px 5px rgba(0,0,0,0.05);margin-bottom:16px;'>
            <div style='text-align:center;margin-bottom:20px;background-color:#e3f2fd;padding:10px;border-radius:4px;'>
                <h3 style='font-size:18px;margin:5px 0;color:#1565c0;'>未配送商品清单</h3>
            </div>
            <table style='width:100%;table-layout:fixed;border-collapse:collapse;margin-bottom:10px;'>
                <thead>
                    <tr>
                        <th style='text-align:left;'>商品名称</th>
                        <th>未配送数量</th>
                    </tr>
                </thead>
                <tbody>
                    $rowsHtml
                </tbody>
            </table>
            <div style='margin-top:15px;padding:10px;background-color:#f9f9f9;border:1px solid #eee;font-size:14px;font-weight:bold;text-align:right;'>
                总重量: $totalWeightText KG
            </div>
        </div>
        """.trimIndent()
    }
    
    /**
     * 构建单个批次的配送记录HTML内容
     */
    private fun buildBatchDeliveryRecordHtml(order: Order, batch: DeliveryBatch, imageUrls: Map<String, String>): String {
        // One formatter is used for the delivery time, the proof upload times and the footer
        // timestamp.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        
        // A batch with no actual delivery time shows "未记录".
        val deliveryTime = batch.actualDeliveryTime?.let {
            sdf.format(java.util.Date(it.toEpochMilli()))
        } ?: "未记录"

        // 汇总所有备注（累计所有批次，显示最新批次在最后）
        val allBatches = order.deliveryBatches.filter { it.batchNumber <= batch.batchNumber }.sortedBy { it.batchNumber }
        // Only batches with non-blank remarks are listed. The current batch's remark appears last
        // if it has one.
        val allRemarks = allBatches.filter { !it.remarks.isNullOrBlank() }
        // This is null when no remark exists, and the template then leaves out the whole
        // batch-remarks box.
        val remarksHtml = if (allRemarks.isNotEmpty()) {
            val sb = StringBuilder()
            for (batchItem in allRemarks) {
                sb.append("<div style='margin-bottom:4px;'><b>批次${batchItem.batchNumber}：</b>")
                sb.append("<span style='color:#6200EE;font-weight:bold;'>${batchItem.remarks}</span>")
                sb.append("</div>")
            }
            sb.toString()
        } else null
        // 订单备注
        val orderRemarksHtml = if (!order.remarks.isNullOrBlank()) {
            "<div class='remarks-box'><b>订单备注：</b><span style='color:#e53935;font-weight:bold;'>${order.remarks}</span></div>"
        } else ""
        // 构建批次商品表格内容，并设置隔行变色
        val itemsHtml = StringBuilder()
        // Rows alternate background by 0-based index: even rows get #f9fbfd and odd rows #f4f7fa.
        // The first cell shows index + 1.
        batch.items.forEachIndexed { index, item ->
            val bgColor = if (index % 2 == 0) "background:#f9fbfd;" else "background:#f4f7fa;"
            itemsHtml.append("<tr style='${bgColor}'>")
            itemsHtml.append("<td style='text-align:center;font-size:13px;'>${index + 1}</td>")
            itemsHtml.append("<td style='text-align:left;font-size:14px;font-weight:bold;'>${item.printDisplayName()}</td>")
            itemsHtml.append("<td style='font-size:13px;text-align:center;'>${"%.2f".format(item.quantity)}</td>")
            itemsHtml.append("<td style='font-size:13px;text-align:center;'>${item.unit}</td>")
            itemsHtml.append("</tr>")
        }
        val itemsHtmlString = itemsHtml.toString()
        // 图片平铺
        val imageHtml = StringBuilder()
        // With no proofs at all, a plain "没有配送凭证" paragraph is shown. If proofs exist but none
        // loaded, the grid is written empty.
        if (batch.deliveryProofs.isNotEmpty()) {
            imageHtml.append("<div class=\"proof-flat-grid\">")
            // Only proofs with a loaded image in imageUrls get a tile. The heading count in the
            // template still uses the full proof list.
            batch.deliveryProofs.forEach { proof ->
                val key = proof.id.toString()
                val imageUrl = imageUrls[key]
                if (imageUrl != null) {
                    imageHtml.append("<div class=\"proof-item\" style='box-shadow:0 2px 8px #e0e0e0;border-radius:10px;overflow:hidden;background:#fff;margin-bottom:8px;'>")
                    imageHtml.append("<img src=\"${imageUrl}\" class=\"proof-image-flat\" alt=\"配送凭证图片\" style='border-radius:10px;'>")
                    imageHtml.append("<div class=\"image-time\" style='border-radius:0 0 10px 10px;'>${sdf.format(java.util.Date(proof.uploadTime))}</div>")
                    imageHtml.append("</div>")
                }
            }
            imageHtml.append("</div>") // close proof-flat-grid
        } else {
            imageHtml.append("<p>没有配送凭证</p>")
        }
        val imageHtmlString = imageHtml.toString()
        // 剩余未配送商品清单
        val remainingItemsHtml = buildRemainingItemsForOrderHtml(order)
        // HTML模板
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>批次配送记录</title>
                <style>
                    @page { size: A4; margin: 1.2cm; }
                    body { font-family: 'Microsoft YaHei', Arial, sans-serif; margin: 0; padding: 0; font-size: 14px; background: #f6f8fa; }
                    .header { text-align: center; margin: 0 0 18px 0; }
                    h1 { margin: 18px 0 8px 0; font-size: 30px; font-weight: bold; letter-spacing:2px; }
                    .divider { border:0; border-top:2px solid #90caf9; margin: 10px 0 18px 0; }
                    .info-card { background: #e3f2fd; border-radius: 12px; box-shadow:0 2px 8px #e0e0e0; padding: 18px 22px 10px 22px; margin-bottom: 18px; }
                    .info-table { width: 100%; border-collapse: separate; border-spacing: 0 6px; }
                    .info-table td { padding: 4px 8px; font-size: 15px; }
                    .info-label { font-weight: bold; color: #1976d2; width: 90px; }
                    .remarks-box { background: #fffbe6; border-left: 4px solid #ffe082; padding: 10px 16px; margin-bottom: 12px; border-radius: 6px; font-size:15px; }
                    .batch-remarks-box { background: #f3e5f5; border-left: 4px solid #ba68c8; padding: 10px 16px; margin-bottom: 12px; border-radius: 6px; font-size:15px; }
                    .batch-info { background-color: #f9f9f9; padding: 12px 18px; border-radius: 8px; margin: 12px 0 18px 0; font-size:15px; }
                    .delivery-items-card { background:#fff; border:1.5px solid #90caf9; border-radius:14px; margin-bottom:22px; box-sizing:border-box; box-shadow:none; padding: 18px 24px 18px 24px; }
                    .delivery-items-table { width:100%; border-collapse:collapse; margin-bottom:0; }
                    .delivery-items-table th { background-color:#e3f2fd; text-align:left; padding:13px 10px; border:1px solid #b3e5fc; font-size:15px; }
                    .delivery-items-table td { padding:13px 10px; border:1px solid #e0e0e0; font-size:14px; }
                    .delivery-items-table tr { transition: background 0.2s; }
                    .proof-section { margin-top: 18px; }
                    .proof-flat-grid { display: flex; flex-wrap: wrap; gap: 16px; justify-content: flex-start; }
                    .proof-item { position: relative; width: 180px; min-width: 120px; margin-bottom: 8px; }
                    .proof-image-flat { width: 100%; height: auto; max-height: 140px; object-fit: cover; display: block; border-radius: 10px; }
                    .image-time { position: absolute; bottom: 0; right: 0; background-color: rgba(0,0,0,0.5); color: white; padding: 3px 8px; font-size: 11px; border-radius: 0 0 10px 10px; }
                    .delivery-time { color: #0066cc; font-weight: bold; }
                    .footer { margin-top: 22px; text-align: center; font-size: 12px; color: #aaa; letter-spacing:1px; }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>批次配送记录</h1>
                    <hr class='divider'/>
                </div>
                <div class='info-card'>
                    <table class="info-table">
                    <tr>
                            <td class="info-label">订单号：</td>
                        <td>${order.orderNumber}</td>
                            <td class="info-label">批次号：</td>
                        <td>${batch.batchNumber}</td>
                    </tr>
                    <tr>
                            <td class="info-label">客户：</td>
                        <td>${order.customerName}</td>
                            <td class="info-label">联系电话：</td>
                        <td>${order.customerPhone}</td>
                    </tr>
                    <tr>
                            <td class="info-label">地址：</td>
                            <td colspan="3">${order.address}</td>
                    </tr>
                </table>
                </div>
                ${if (orderRemarksHtml != null) orderRemarksHtml else ""}
                ${if (remarksHtml != null) "<div class='batch-remarks-box'><b>批次备注汇总：</b>${remarksHtml}</div>" else ""}
                <div class="batch-info">
                    <p><strong>配送人员：</strong> ${batch.deliveryPerson ?: "未记录"}</p>
                    <p><strong>送达时间：</strong> <span class="delivery-time">${deliveryTime}</span></p>
                </div>
                <h2 style='margin-top:24px;'>配送商品</h2>
                <div class='delivery-items-card'>
                <div style='text-align:center;margin-bottom:14px;background-color:#e3f2fd;padding:12px 0 10px 0;border-radius:10px 10px 0 0;font-weight:bold;font-size:16px;color:#1565c0;'>配送商品清单</div>
                <table class="delivery-items-table">
                    <thead>
                    <tr>
                            <th style='text-align:left;'>序号</th>
                            <th style='text-align:left;'>商品名称</th>
                        <th>配送数量</th>
                        <th>单位</th>
                    </tr>
                    </thead>
                    <tbody>
                    ${itemsHtmlString}
                    </tbody>
                </table>
                    </div>
                <div class="proof-section">
                    <h2 style='margin-bottom:10px;'>配送凭证 (${batch.deliveryProofs.size}张)</h2>
                    <div class="proof-items">${imageHtmlString}</div>
                </div>
                <hr style='margin:24px 0 12px 0;border-top:1.5px dashed #bdbdbd;'>
                <h2 style='margin-bottom:10px;'>剩余未配送商品清单</h2>
                ${remainingItemsHtml}
                <div class="footer">
                    <p>此文件由农资商户平台自动生成于 ${sdf.format(java.util.Date())}</p>
                </div>
            </body>
            </html>
        """
    }
    
    /**
     * 清理资源
     */
    fun destroy() {
        // Export coroutines still running are cancelled at their next suspension point, such as
        // the IO image loading. Later export calls launch nothing. WebViews already in
        // pendingPrintWebViews are not affected.
        coroutineScope.cancel()
    }
    
    /**
     * This checks that the file exists, then tries a PDF viewer, then an app-store search, then
     * the share sheet. Each step falls back to the next when it throws or finds no handler.
     */
    private fun openPdfFile(pdfFile: File) {
        try {
            if (!pdfFile.exists()) {
                Toast.makeText(context, appString(R.string.auto_l10n_f9c1f6cbda6e), Toast.LENGTH_SHORT).show()
                return
            }
            
            // 使用FileProvider获取URI
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pdfFile
            )
            
            // PDF预览Intent
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // The read grant lets the viewer open the content URI. NEW_TASK is set even though
                // the context is an Activity.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                
                // This literal key is the same string as Intent.EXTRA_TITLE.
                putExtra("android.intent.extra.TITLE", pdfFile.name)
            }
            
            // 检查是否有应用可以处理PDF
            if (intent.resolveActivity(context.packageManager) != null) {
                // This branch runs only when resolveActivity found a handler for ACTION_VIEW with
                // the PDF type.
                context.startActivity(intent)
                Toast.makeText(context, appString(R.string.auto_l10n_e9cfab00a760), Toast.LENGTH_LONG).show()
            } else {
                // 如果没有PDF查看器，提示用户并提供替代方案
                Toast.makeText(context, appString(R.string.auto_l10n_4b0dc8412f3a), Toast.LENGTH_LONG).show()
                
                // 尝试打开应用商店推荐PDF查看器
                try {
                    // If no app handles the market: URI, startActivity throws. The catch below
                    // then shows a toast and falls back to sharing.
                    val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("market://search?q=pdf reader")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(marketIntent)
                } catch (e: Exception) {
                    Toast.makeText(context, appString(R.string.auto_l10n_ee22afb627ec), Toast.LENGTH_SHORT).show()
                    // 作为最后选择，提供分享选项
                    sharePdfFile(pdfFile)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开PDF文件失败", e)
            // The formatted string gets e.message as its argument, which may be null.
            Toast.makeText(context, appString(R.string.auto_l10n_e28ebf09d7e5, e.message), Toast.LENGTH_SHORT).show()
            // 如果预览失败，提供分享选项作为备选方案
            try {
                // This has its own try, so a share failure after a failed preview is only logged
                // and does not escape openPdfFile.
                sharePdfFile(pdfFile)
            } catch (shareException: Exception) {
                Log.e(TAG, "PDF预览和分享都失败", shareException)
            }
        }
    }
    
    // 分享PDF文件功能
    private fun sharePdfFile(pdfFile: File) {
        // An existence check comes first, so a missing file gives a toast instead of a
        // FileProvider exception.
        try {
            if (!pdfFile.exists()) {
                Toast.makeText(context, appString(R.string.auto_l10n_0f6b127ac37a), Toast.LENGTH_SHORT).show()
                return
            }
            
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pdfFile
            )
            
            // The file is sent as EXTRA_STREAM with the read grant, so the receiving app can open
            // the content URI. The subject and text are fixed strings.
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "送货记录PDF")
                putExtra(Intent.EXTRA_TEXT, "附件是送货记录PDF")
                putExtra(Intent.EXTRA_TITLE, pdfFile.name)
                type = "application/pdf"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // The chooser always appears, even if one app is set as default. NEW_TASK is added to
            // the chooser intent itself.
            val chooserIntent = Intent.createChooser(shareIntent, "分享PDF文件")
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooserIntent)
            
        } catch (e: Exception) {
            Log.e(TAG, "分享PDF文件失败", e)
            Toast.makeText(context, appString(R.string.auto_l10n_8fb1beebb2dd, e.message), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 导出订单配送记录PDF并显示分享选项
     */
    fun exportOrderDeliveryRecordPdfWithShare(order: Order) {
        // This variant does not call saveData or updateOrder, and it checks for delivered batches
        // before syncing stats. An order with none therefore leaves DeliveryRepository unchanged.
        val deliveredBatches = order.deliveryBatches
            .filter { it.deliveryStatus == DeliveryStatus.DELIVERED }
            .sortedBy { it.batchNumber }
        
        if (deliveredBatches.isEmpty()) {
            Toast.makeText(context, appString(R.string.auto_l10n_3aee7e77630a), Toast.LENGTH_SHORT).show()
            return
        }
        
        // 同步订单维度的配送统计
        syncOrderDeliveryStats(order)
        
        // 生成文件名
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val orderDate = sdf.format(java.util.Date(order.createdAt))
        val safePhone = order.customerPhone.replace(Regex("[^0-9]"), "")
        val safeAddress = order.address.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_")
        val safeCustomerName = order.customerName.take(10).replace(Regex("[\\s/\\\\:*?\"<>|]"), "_")
        // The name is built the same way as in exportOrderDeliveryRecordPdf and serves as the
        // print job name below.
        val fileName = "${order.orderNumber}_" + "${safeCustomerName}_" + "${safeAddress}_" + "送货记录_" + "${safePhone}_" + orderDate
        
        // 重新加载批次以确保备注是最新
        val updatedDeliveredBatches = deliveredBatches.map { DeliveryRepository.getDeliveryBatchById(it.id) ?: it }.sortedBy { it.batchNumber }
        
        // 使用协程异步加载图片
        coroutineScope.launch {
            // This toast uses a different string resource from the other two export paths.
            Toast.makeText(context, appString(R.string.auto_l10n_16ae1f8d040f), Toast.LENGTH_SHORT).show()
            
            // 加载所有配送凭证图片
            val allProofs = updatedDeliveredBatches.flatMap { it.deliveryProofs }
            val proofImages = mutableMapOf<String, String>()

            // Images load the same way as in the other exports. Failed proofs are left out of the
            // map and skipped in the HTML.
            withContext(Dispatchers.IO) {
                allProofs.forEach { proof ->
                    val base64 = loadImageAsBase64(proof.photoUrl)
                    if (base64.isNotEmpty()) {
                        proofImages[proof.id.toString()] = base64
                    }
                }
            }
            
            // 生成HTML内容
            val htmlContent = buildDeliveryRecordHtml(order, updatedDeliveredBatches, proofImages)
            
            // 使用WebView渲染HTML，加载完成后生成打印文档
            val webView = WebView(context)
            // The WebView is added before loading starts, so it stays referenced even though
            // nothing else holds it. If the page never finishes loading, it stays in the list.
            pendingPrintWebViews.add(webView)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Printing starts only after the page has finished loading. The print adapter
                    // is created from this WebView and uses fileName as the job and document name.
                    // Default attributes leave paper and layout to the system print dialog.
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    printManager.print(fileName, webView.createPrintDocumentAdapter(fileName), PrintAttributes.Builder().build())
                    // The WebView leaves the list only after print() has been called inside the
                    // callback.
                    pendingPrintWebViews.remove(webView)
                }
            }
            // With a null base URL, only inline content can load. Every image is a data URI, so
            // none needs a network or file base.
            webView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
        }
    }

    /**
     * This writes no records. It creates a zero-length file in the app's external files directory,
     * named from a string resource with the order number and current milliseconds, then shows its
     * path in a toast.
     */
    @Throws(IOException::class)
    fun exportReturnRecordsPdf(order: Order) {
        // 创建空文件并提示保存路径
        val safeFile = File(context.getExternalFilesDir(null), appString(R.string.auto_l10n_8ab62decea78, order.orderNumber, System.currentTimeMillis()))
        // Opening and closing a stream creates the file, or empties an existing one. Failure here
        // escapes as the IOException this method declares.
        safeFile.outputStream().close()
        // The toast shows the absolute path through a formatted string resource. It appears only
        // after the file was created.
        Toast.makeText(context, appString(R.string.auto_l10n_62425ba525d6, safeFile.absolutePath), Toast.LENGTH_LONG).show()
    }
}
