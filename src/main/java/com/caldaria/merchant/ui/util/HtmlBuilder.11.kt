package com.caldaria.merchant.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HtmlBuilder(private val context: Context) {

    private val TAG = "HtmlBuilder"

    /**
     * 从content:URI加载图片
     */
    private fun loadFromContentUri(uri: Uri): Bitmap? {
        // Every failure returns null, so the caller can fall back to a placeholder. A null stream
        // from the resolver also yields null.
        return try {
            Log.d(TAG, "从content:URI加载: $uri")
            val inputStream = context.contentResolver.openInputStream(uri)
            val bytes = inputStream?.use { it.readBytes() }
            bytes?.let { decodeSampledBitmap(it, 200, 200) }
        } catch (e: SecurityException) {
            Log.e(TAG, "content URI 权限已过期: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "从content URI加载失败: ${e.message}")
            null
        }
    }

    /**
     * The first decode only fills outWidth/outHeight and allocates no pixels. The sample size must
     * be set before the second, real decode.
     */
    private fun decodeSampledBitmap(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Returns a power of two that keeps both sampled sides at or above the request. For example,
     * 1600x1200 with a 200x200 request halves to 800x600, then steps 1→2→4 and stops at 8 because
     * 600/8 is below 200. The result is 4, which gives 400x300. Images already within the request
     * keep 1.
     */
    private fun calculateInSampleSize(options: android.graphics.BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Bitmap转换为Base64 data URI
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        Log.d(TAG, "成功加载图片，大小: ${bitmap.width}x${bitmap.height}")
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        // The bitmap is recycled here, so callers must not touch it after this call.
        bitmap.recycle()
        return "data:image/jpeg;base64,$base64"
    }

    /**
     * 生成客户维度统计报表 HTML
     * 针对特定客户的对账、发货、未结汇统计报表
     */
    fun buildCustomerStatisticsHtml(
        customer: Customer,
        orders: List<Order>,
        filterDesc: String = "全部",
        showProductImages: Boolean = true,
        showOrderDetail: Boolean = true,
        showDeliveryDetail: Boolean = true,
        config: ResolvedPrintConfig? = null
    ): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val currentDate = dateFormat.format(Date())

        // 基础统计计算
        val totalCount = orders.size
        // Header totals cover every passed order regardless of the show* flags, which only hide
        // sections.
        val totalAmount = orders.sumOf { effectiveReceivableAmount(it) }
        val paidAmount = orders.sumOf { effectivePaidAmount(it) }
        val unpaidAmount = orders.sumOf { outstandingAmount(it) }

        // 加购统计
        val allRestockRecords = orders.flatMap { it.restockRecords }
        val allRestockItems = allRestockRecords.flatMap { it.items }
        val restockTotalAmount = allRestockItems.sumOf { it.price * it.quantity }

        // 退货统计
        val allReturnRecords = orders.flatMap { it.returnRecords }
        val allReturnItems = allReturnRecords.flatMap { it.items }
        val returnTotalQty = allReturnItems.sumOf { it.quantity }

        // 按商品汇总统计
        data class ProdSummary(val name: String, val unit: String, var qty: Double, var amount: Double)

        // mutableMapOf keeps insertion order, so summary rows follow the order in which each key
        // is first met.
        val productStats = mutableMapOf<String, ProdSummary>()
        for (order in orders) {
            for (item in order.items) {
                val name = printDisplayName(item)
                // Same product in different units stays on separate rows.
                val key = "${item.productId}_${item.unit}"
                val existing = productStats[key]
                if (existing != null) {
                    existing.qty += item.quantity
                    existing.amount += item.subTotal
                } else {
                    productStats[key] = ProdSummary(name, item.unit, item.quantity, item.subTotal)
                }
            }
            // 加购商品也纳入统计
            for (rr in order.restockRecords) {
                for (item in rr.items) {
                    val name = printDisplayName(item, order)
                    // Restock items are keyed by orderItemId rather than productId. Their amount
                    // is price × quantity instead of a stored subtotal.
                    val key = "${item.orderItemId}_${item.unit}"
                    val existing = productStats[key]
                    if (existing != null) {
                        existing.qty += item.quantity
                        existing.amount += item.price * item.quantity
                    } else {
                        productStats[key] = ProdSummary(name, item.unit, item.quantity, item.price * item.quantity)
                    }
                }
            }
        }
        val productSummaryList = productStats.values.toList() // 商品名称，单位，数量，金额

        // 构建商品汇总表
        val productSummaryTableHtml = run {
            val sb = StringBuilder()
            // This counts the columns before the amount column: index, optional image, name and
            // quantity.
            val colCount = if (showProductImages) 4 else 3
            if (productSummaryList.isNotEmpty()) {
                sb.append(appString(R.string.auto_l10n_5c4e55a8fe06))
                if (showProductImages) sb.append(appString(R.string.auto_l10n_8a6f6cd5a1e0))
                sb.append(appString(R.string.auto_l10n_cadf9557d620))
                for ((index, ps) in productSummaryList.withIndex()) {
                    // 通过商品名称在 ProductRepository 中查找商品以获取图片
                    val product = ProductRepository.getAllProducts().find { it.name == ps.name }
                    val imgSrc = if (product != null) {
                        loadProductImageAsBase64(product) ?: PRODUCT_PLACEHOLDER_IMG
                    } else {
                        PRODUCT_PLACEHOLDER_IMG
                    }
                    sb.append("<tr><td>${index + 1}</td>")
                    if (showProductImages) sb.append("<td style=\"text-align:center;\"><img src=\"$imgSrc\" style=\"width:36px;height:36px;object-fit:contain;\"/></td>")
                    sb.append("<td>${ps.name}</td><td>${"%.1f".format(ps.qty)} ${ps.unit}</td><td>¥${String.format("%.2f", ps.amount)}</td></tr>")
                }
                sb.append(appString(R.string.auto_l10n_433a9111802f, colCount, String.format("%.2f", productSummaryList.sumOf { it.amount })))
                // 退货折扣行 + 总计行
                // 计算退货折扣额：基于退货商品在原订单中的单价 × 退货数量
                val returnAmount = allReturnItems.sumOf { returnItem ->
                    val orgItem = orders.flatMap { it.items }.find { it.id == returnItem.orderItemId }
                    val unitPrice = orgItem?.price ?: 0.0
                    unitPrice * returnItem.quantity
                }
                // The discount and net-total rows appear only when some returned quantity was
                // priced.
                if (returnAmount > 0) {
                    sb.append(appString(R.string.auto_l10n_86eeca5fbb1b, colCount, String.format("%.2f", returnAmount)))
                    sb.append(appString(R.string.auto_l10n_2fffbe07df31, colCount, String.format("%.2f", productSummaryList.sumOf { it.amount } - returnAmount)))
                }
                sb.append("</tbody></table>")
            }
            sb.toString()
        }

        // 订单详情列表
        val orderDetailHtml = buildCustomerOrderDetailHtml(orders, totalCount, dateFormat, showOrderDetail, showDeliveryDetail)

        // 加购/退货统计区（独立分块网格）
        val extraStatsHtml = buildString {
            val showRestock = allRestockRecords.isNotEmpty()
            val showReturn = allReturnRecords.isNotEmpty()
            // Only DELIVERED and IN_PROGRESS batches are counted. Batches in other states appear
            // in neither figure.
            val deliveredBatches = orders.flatMap { it.deliveryBatches }.count { it.deliveryStatus == DeliveryStatus.DELIVERED }
            val shippingBatches = orders.flatMap { it.deliveryBatches }.count { it.deliveryStatus == DeliveryStatus.IN_PROGRESS }
            // Orders with no batches at all count as not shipped, so an empty-batch order still
            // shows the delivery box.
            val notShippedOrders = orders.count { o -> o.deliveryBatches.isEmpty() }
            // 有配送批次或未配送订单时展示配送统计
            val showDelivery = orders.flatMap { it.deliveryBatches }.isNotEmpty() || notShippedOrders > 0
            if (showRestock || showReturn || showDelivery) {
                // The number of visible boxes (1 to 3) sets the grid column count, so the boxes
                // share the row evenly.
                val sections = listOfNotNull(
                    if (showRestock) 1 else null,
                    if (showReturn) 1 else null,
                    if (showDelivery) 1 else null
                ).size
                // 一级分块容器
                append("<div style=\"display:grid;grid-template-columns:repeat($sections,1fr);gap:8px;margin-bottom:14px;\">")

                if (showRestock) {
                    append("<div class=\"extra-box\" style=\"background:#e8f5e9;\"><div style=\"font-weight:bold;color:#2E7D32;\">加购</div><div>${allRestockRecords.size} 次 · ¥${String.format("%.2f", restockTotalAmount)}</div></div>")
                }
                if (showReturn) {
                    append("<div class=\"extra-box\" style=\"background:#ffebee;\"><div style=\"font-weight:bold;color:#C62828;\">退货</div><div>${allReturnRecords.size} 次 · ${String.format("%.0f", returnTotalQty)} 件</div></div>")
                }
                if (showDelivery) {
                    append("<div class=\"extra-box\" style=\"background:#e3f2fd;\"><div style=\"font-weight:bold;color:#1565C0;\">配送</div>" +
                        "<div>已送达 $deliveredBatches 批" +
                        (if (shippingBatches > 0) " · 配送中 $shippingBatches 批" else "") +
                        (if (notShippedOrders > 0) " · 未配送 $notShippedOrders 单" else "") +
                        "</div></div>")
                }

                append("</div>")
            }
        }

        val customerReportTitle = filterDesc

        val html2 = buildCustomerStatisticsFullHtml(
            customer, customerReportTitle, currentDate, totalCount, totalAmount, paidAmount, unpaidAmount,
            extraStatsHtml, productSummaryTableHtml, orderDetailHtml
        )
        // Without a config the assembled HTML is returned unchanged. With one, it is laid out for
        // A4.
        return config?.let { applyPrintConfig(html2, PrintPaperFormat.A4, it) } ?: html2
    }

}
