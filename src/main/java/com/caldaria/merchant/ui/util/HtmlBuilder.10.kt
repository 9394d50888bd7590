package com.caldaria.merchant.ui.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HtmlBuilder {

    /**
     * 生成合并打印的HTML
     * 商品数量用 红色 表示
     */
    fun buildMergedItemsHtml(orders: List<Order>): String {
        val stringBuilder = StringBuilder()

        // String.format for the total uses the default locale, so the decimal separator follows
        // device settings.
        var totalWeight = 0.0

        // 1. 合并商品数据
        val mergedItems = mutableMapOf<String, ItemWithQuantity>()
        orders.forEach { order ->
            order.items.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)
                val itemWeight = product?.weight ?: 0.0
                // Weight is summed per original item, before merging. An item whose product is not
                // found in the repository adds 0.
                totalWeight += itemWeight * item.quantity

                // 按商品ID+单位生成唯一key
                val key = "${item.productId}_${item.unit}"
                if (mergedItems.containsKey(key)) {
                    // The non-null assertion cannot fail, because containsKey was checked just
                    // above.
                    mergedItems[key]!!.quantity += item.quantity
                } else {
                    mergedItems[key] = ItemWithQuantity(
                        productId = item.productId,
                        productName = printDisplayName(item),
                        quantity = item.quantity,
                        unit = item.unit
                    )
                }
            }
        }

        // 2. 生成5列表格
        val itemsPerRow = 5
        // mutableMapOf keeps insertion order, so cells appear in the order each product/unit first
        // occurs across the orders.
        val mergedList = mergedItems.values.toList()
        // Items are laid out five per row. For example, 12 items give rows of 5, 5 and 2, and the
        // last row is padded with 3 empty cells below.
        mergedList.chunked(itemsPerRow).forEach { row ->
            stringBuilder.append("<tr style=\"height: 200px;\">") // 基础高度
            row.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)
                val productSpec = product?.specification ?: ""
                // 针对不同商品使用不同的图片处理方式
                val imageStyle = if (item.productName.contains(appString(R.string.category_fertilizer), ignoreCase = true) ||
                    item.productName.contains(appString(R.string.auto_l10n_1af315b5f54a), ignoreCase = true) ||
                    item.productName.contains("肥料", ignoreCase = true)) {
                    // 肥料：放大2倍，居中裁切
                    """
                                    <div style="width:100%; height:180px; overflow:hidden; position:relative; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="width:200%; height:auto; max-width:none; max-height:none; position:absolute; top:50%; left:0; transform:translateY(-50%); object-fit:cover;"
                                             alt="${TextUtils.htmlEncode(product?.name ?: "化肥商品")}">
                                    </div>
                                    """
                } else {
                    // 其他商品：正常显示
                    """
                                    <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                        <img src="${product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG}"
                                             style="max-width:100%; max-height:100%; object-fit:contain;"
                                             alt="${TextUtils.htmlEncode(product?.name ?: "未知商品")}">
                                    </div>
                                    """
                }

                // 红色表示商品数量
                val quantityDisplay = if (item.productName.contains("薄膜", ignoreCase = true) &&
                    item.unit.equals("公斤", ignoreCase = true)) {
                    // Film sold by kilogram also shows a roll count of quantity / 14.0, rounded to
                    // a whole number. For example, 30 kg gives 2.142… and prints "2", while 35 kg
                    // gives 2.5 and prints "3".
                    val cubicMeters = item.quantity / 14.0
                    val formattedCubicMeters = String.format("%.0f", cubicMeters)
                    "数量: ${item.quantity.toInt()} ${item.unit}（ $formattedCubicMeters 卷）"
                } else {
                    "数量: ${item.quantity.toInt()} ${item.unit}"
                }

                // Names, spec and quantity text are HTML-escaped. imageStyle is inserted as-is
                // because it is markup built above.
                stringBuilder.append("""
                        <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                            <div class="product-item" style="display:flex; flex-direction:column; height:220px; padding:0; margin:0;">
                                ${imageStyle}
                                <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                    <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${TextUtils.htmlEncode(item.productName)}${if (productSpec.isNotEmpty()) "(${TextUtils.htmlEncode(productSpec)})" else ""}</div>
                                </div>
                                <div style="font-size:11px; color:#e53935; font-weight:bold;">${TextUtils.htmlEncode(quantityDisplay)}</div>
                            </div>
                        </td>
                    """.trimIndent())
            }
            // 补全空列
            val emptyCells = itemsPerRow - row.size
            // Padding keeps every row at five cells, so the fixed 20% column widths stay aligned.
            repeat(emptyCells) {
                stringBuilder.append("""<td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;"></td>""")
            }
            stringBuilder.append("</tr>")
        }

        val itemsHtml = stringBuilder.toString()

        // 3. 构建最终HTML，增加图片样式
        return """
        <div class="merged-container">
            <style>
                .merged-container {
                    padding: 15px;
                    border: 1px solid #90caf9;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                    box-shadow: 0 2px 5px rgba(0,0,0,0.05);
                }
                .merged-header {
                    text-align: center;
                    margin-bottom: 20px;
                    background-color: #e3f2fd;
                    padding: 10px;
                    border-radius: 4px;
                }
                .merged-title {
                    font-size: 18px;
                    margin: 5px 0;
                    color: #1565c0;
                }
                .delivery-section-title {
                    color: #2196F3;
                    border-bottom: 1px solid #eee;
                    padding-bottom: 5px;
                    margin: 10px 0;
                    font-size: 16px;
                }
                .delivery-table {
                    width: 100%;
                    table-layout: fixed;
                    border-collapse: collapse;
                    margin-bottom: 10px;
                }
                .delivery-table th, .delivery-table td {
                    border: 1px solid #ddd;
                    padding: 2px;
                    width: 20%;
                    text-align: left;
                    vertical-align: top;
                }
                .product-item {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    justify-content: flex-start;
                    width: 100%;
                    margin: 0;
                    padding: 0;
                    height: 200px; /* ${appString(R.string.auto_l10n_0193c2d0a3eb)} */
                }
                .product-image {
                    width: 100% !important;
                    height: 100% !important;
                    max-width: 100% !important;
                    margin: 0 !important;
                    padding: 0 !important;
                    display: block;
                    border: none;
                    object-fit: cover; /* ${appString(R.string.auto_l10n_a3754f4e17b8)} */
                    border-radius: 0;
                    position: static;
                }
                ${CustomPrintStyleGenerator.getProductNameStyle()}
                .product-quantity {
                    font-size: 14px;
                    color: #e53935;
                    margin-top: 5px;
                    text-align: center;
                    font-weight: bold;
                }
                .total-weight {
                    margin-top: 15px;
                    padding: 10px;
                    background-color: #f9f9f9;
                    border: 1px solid #eee;
                    font-size: 14px;
                    font-weight: bold;
                    text-align: right;
                }
            </style>
            <div class="merged-header">
                <h2 class="merged-title">${appString(R.string.auto_l10n_d1eec9a53729)}</h2>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_2f39527240c7)} ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}</p>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_f56d63e50237)} ${orders.joinToString(", ") { TextUtils.htmlEncode(orderLabel(it)) }}</p>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.auto_l10n_b0bbf844b8ed)}</h3>
            <table class="delivery-table">
                <tbody>
                    ${itemsHtml}
                </tbody>
            </table>
            
            <div class="total-weight">
                ${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG
            </div>
            
            <div style="margin-top:40px; font-size:16px;">
                <p>${appString(R.string.auto_l10n_11c6817336a9)}_____________________</p>
            </div>
        </div>
        """
    }

    /**
     * 构建商品列表表格
     */
    private fun buildItemsTableHtml(items: List<OrderItem>): String {
        val stringBuilder = StringBuilder()

        // Row numbers are 1-based.
        items.forEachIndexed { index, item ->
            val itemNumber = index + 1
            val product = ProductRepository.getProductById(item.productId)

            // A missing product or a failed load both fall back to PRODUCT_PLACEHOLDER_IMG, so
            // every row always gets an img tag.
            val imageBase64 = product?.let { loadProductImageAsBase64(it) } ?: PRODUCT_PLACEHOLDER_IMG
            val imgTag = """<img src="$imageBase64" style="width: 40px; height: 40px; object-fit: contain;" />"""

            if (item.productName.contains("薄膜", ignoreCase = true) &&
                item.unit.equals("公斤", ignoreCase = true)) {
                // Same conversion as the merged view, but shown with two decimals, so 30 kg prints
                // "2.14".
                val cubicMeters = item.quantity / 14.0
                val formattedCubicMeters = String.format("%.2f", cubicMeters)
                // 薄膜商品：额外显示换算数量
                stringBuilder.append(
                    """
                        <tr>
                            <td>${itemNumber}</td>
                            <td style="text-align: center;">${imgTag}</td>
                            <td>${TextUtils.htmlEncode(printDisplayName(item))}</td>
                            <td>${item.quantity} ${TextUtils.htmlEncode(item.unit)}（ $formattedCubicMeters ${appString(R.string.auto_l10n_cbda8a27f194)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent()
                )
            } else {
                // 普通商品
                stringBuilder.append(
                    """
                        <tr>
                            <td>${itemNumber}</td>
                            <td style="text-align: center;">${imgTag}</td>
                            <td>${TextUtils.htmlEncode(printDisplayName(item))}</td>
                            <td>${item.quantity} ${TextUtils.htmlEncode(item.unit)}</td>
                            <td>¥${String.format("%.2f", item.price)}</td>
                            <td>¥${String.format("%.2f", item.subTotal)}</td>
                        </tr>
                    """.trimIndent()
                )
            }
        }

        val tableRowsHtml = stringBuilder.toString()

        return """
        <table>
            <thead>
                <tr>
                    <th width="6%">${appString(R.string.auto_l10n_6cd7c92cbd69)}</th>
                    <th width="14%">${appString(R.string.auto_l10n_be8da62ea113)}</th>
                    <th width="30%">${appString(R.string.pe_product_name)}</th>
                    <th width="20%">${appString(R.string.auto_l10n_b9ae89319036)}</th>
                    <th width="15%">${appString(R.string.pe_price)}</th>
                    <th width="15%">${appString(R.string.auto_l10n_f0f1ebb64309)}</th>
                </tr>
            </thead>
            <tbody>
                ${tableRowsHtml}
            </tbody>
        </table>
        """
    }

    // 占位图Base64
    private val PRODUCT_PLACEHOLDER_IMG: String by lazy { getProductPlaceholderImg() }
    private val TAG = "HtmlBuilder"

    // 通用占位图Base64，图片加载失败时返回
    private val PLACEHOLDER_IMG = "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"

    /**
     * 产品专用占位图（1x1透明GIF）
     */
    private fun getProductPlaceholderImg(): String {
        // 这是一个1x1像素的透明GIF的base64编码
        return "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"
    }

    /**
     * 专门为产品加载图片
     * @param product 产品对象
     * @return base64编码的图片字符串
     */
    fun loadProductImageAsBase64(product: Product): String {
        // 尝试加载产品的imageUri
        val base64 = loadImageAsBase64(product.imageUri)
        // loadImageAsBase64 reports every failure (empty input, undecodable data, any exception)
        // by returning exactly PLACEHOLDER_IMG, so equality with it is the signal to fall back to
        // imageUrl.
        if (base64 != PLACEHOLDER_IMG) {
            return base64
        }

        // 如果imageUri没有图片，尝试imageUrl
        val base64FromUrl = loadImageAsBase64(product.imageUrl)
        if (base64FromUrl != PLACEHOLDER_IMG) {
            return base64FromUrl
        }

        // 如果都没有图片，返回产品专用占位图
        return PRODUCT_PLACEHOLDER_IMG
    }

    /**
     * 按URI方案加载图片并转为base64
     * @param imageUri 图片地址（网络、content、file、本地路径或服务器相对路径）
     * @return base64编码的图片字符串，失败时返回占位图
     */
    fun loadImageAsBase64(imageUri: String?): String {
        // Null and empty input return the placeholder without touching Uri or the network.
        if (imageUri.isNullOrEmpty()) {
            return PLACEHOLDER_IMG
        }
        // Every exception from parsing, decoding or loading ends up as PLACEHOLDER_IMG, so callers
        // never see an exception from this method.
        return try {
            val uri = Uri.parse(imageUri)
            Log.d(TAG, "正在加载图片: $imageUri, URI方案: ${uri.scheme}")

            var bitmap: Bitmap? = null
            when {
                // The order of checks matters. "http" also matches "https", "content:" and "file:"
                // are checked before the bare "/" path, and anything else falls through to the
                // local-then-server attempt.
                imageUri.startsWith("http") -> bitmap = loadFromNetwork(imageUri)
                imageUri.startsWith("content:") -> bitmap = loadFromContentUri(uri)
                imageUri.startsWith("file:") -> {
                    val path = uri.path
                    if (path != null) {
                        bitmap = BitmapFactory.decodeFile(path)
                    }
                }
                imageUri.startsWith("/") -> bitmap = BitmapFactory.decodeFile(imageUri)
                else -> {
                    // 先按本地路径尝试，失败再按服务器相对路径加载
                    try {
                        // A plain relative string is first tried as a local file path. Only if no
                        // bitmap results is it resolved through ApiConfig.getImageUrl and fetched
                        // over the network.
                        bitmap = BitmapFactory.decodeFile(imageUri)
                    } catch (e: Exception) {
                    }
                    if (bitmap == null) {
                        bitmap = loadFromNetwork(ApiConfig.getImageUrl(imageUri))
                    }
                }
            }

            if (bitmap != null) {
                bitmapToBase64(bitmap)
            } else {
                Log.e(TAG, "无法加载图片: $imageUri")
                PLACEHOLDER_IMG
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $imageUri", e)
            PLACEHOLDER_IMG
        }
    }

    /**
     * 从网络加载图片
     * @param imageUrl 图片URL
     * @return Bitmap或null
     */
    private fun loadFromNetwork(imageUrl: String): Bitmap? {
        return try {
            Log.d(TAG, "从网络加载图片: $imageUrl")

            // 设置网络策略，允许在主线程进行网络操作
            val oldPolicy = StrictMode.getThreadPolicy()
            // Network access is allowed on the calling thread only for this call. The previous
            // policy is captured first and restored in the finally block, even when the request
            // throws.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitNetwork().build())

            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                // Each timeout is 5 s. The read timeout applies to each blocking read, not to the
                // whole download.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // 设置请求头
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")

                connection.connect()

                // HttpURLConnection throws here on an HTTP error status. The outer catch turns
                // that into a null bitmap.
                val inputStream = connection.inputStream
                // The whole response body is held in memory before being decoded with a 200x200
                // target.
                val bytes = inputStream.readBytes()
                inputStream.close()
                connection.disconnect()

                // 解码位图
                decodeSampledBitmap(bytes, 200, 200)
            } finally {
                // 恢复原来的策略
                StrictMode.setThreadPolicy(oldPolicy)
            }
        } catch (e: Exception) {
            Log.e(TAG, "网络图片加载异常: ${e.message}")
            null
        }
    }

}
